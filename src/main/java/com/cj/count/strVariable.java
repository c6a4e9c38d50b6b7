/*
 * Declares a String scripting variable named by the tag's id attribute, available after the end
 * tag, matching the page attribute Counter sets; without an id no variable is declared.
 */
package com.cj.count;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class strVariable extends TagExtraInfo
{
     public VariableInfo[] getVariableInfo(TagData data)
     {
         String id = data.getAttributeString("id");

         if (id == null)
         {
             return null;
         }
         else
         {
             VariableInfo[] ret = new VariableInfo[1];

             ret[0] = new VariableInfo(id,
                                       "java.lang.String",
                                       true,
                                       VariableInfo.AT_END);

             return ret;
         }
     }
}
