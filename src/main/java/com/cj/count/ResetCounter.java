/*
 * Resets a counter kept by Counter. When cond holds, it clears the session marker in session mode
 * and deletes the counter file under the same per-name lock, so the next counted hit starts again
 * from 1.
 */
package com.cj.count;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ResetCounter extends TagSupport
{
  private String  data         = null;
  /**
   * When false, the tag does nothing but reset its attributes.
   */
  private boolean cond         = true;
  private boolean session      = false;

  private static final String COUNT_TAG = "CnT_tG_2004";
  private static Hashtable locks = Counter.locks;

  public void    setData(String data)            { this.data        = data;           }
  public String  getData()                       { return this.data;                  }
  public void    setCond(boolean cond)           { this.cond        = cond;           }
  public boolean getCond()                       { return this.cond;                  }
  public void    setSession(boolean session)     { this.session     = session;        }
  public boolean getSession()                    { return this.session;               }

  public int  doEndTag() throws JspException
  {
    String  data        = this.data;

    if (!cond)
    {
      dropData();
      return(EVAL_PAGE);
    }

    if (this.session)
    {
        HttpSession session = pageContext.getSession();

        if (session != null)
        {
	  // Removing the marker lets the next counting request in this session add one again.
	  session.removeAttribute(ResetCounter.COUNT_TAG);
        }
    }

    if (data == null)
    {
      HttpServletRequest request  = (HttpServletRequest)pageContext.getRequest();
      data = pageContext.getServletContext().getRealPath(request.getServletPath()) + ".cnt";
    }

    // Uses the same lock entry as Counter for this name, so a delete never falls between a Counter
    // read and write.
    if (locks.get(data) == null)
    {
      locks.putIfAbsent(data, new Object());
    }
 
    synchronized(locks.get(data))
    {
      File file = lookupFile(data);
  
      if (file.exists())
      {
	try
        {
          // A false return from delete is turned into an exception rather than ignored, so a
          // failed reset is reported as a JspException.
          if (!file.delete())
            throw new IOException("cannot delete " + file);
        }
    	catch (Exception e)
        {
          throw new JspException(e.getMessage());
        }
      }
    }
  
    dropData();

    return(EVAL_PAGE);
  }

  public void release()
  {
    dropData();
  }

  private void dropData()
  {
    this.data      = null;
    this.session   = false;
    // cond goes back to true, its default.
    this.cond      = true;
  }

  // relative names are resolved against the web application root
  private File lookupFile(String name)
  {
    File file = new File(name);
  
    if (file.isAbsolute())
      return file;
    else
      return new File(pageContext.getServletContext().getRealPath("/"), name);
  }
}
