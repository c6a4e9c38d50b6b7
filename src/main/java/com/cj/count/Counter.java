/*
 * Counts page hits in a small file and shows the total. In doEndTag the tag decides whether this
 * request adds one and derives the file name. It then reads, bumps and rewrites the stored long
 * under a per-name lock from the static locks table that ResetCounter shares. The result is
 * printed or stored as a page attribute.
 */
package com.cj.count;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class Counter extends TagSupport
{
  private String  data         = null;
  private String  id           = null;
  private boolean session      = false;
  private boolean readOnly     = false;

  private static final String COUNT_TAG = "CnT_tG_2004";
  /**
   * Maps each counter file name to the object used as its lock; entries are only ever added.
   */
  static Hashtable locks = new Hashtable();

  public void    setData(String data)            { this.data        = data;    }
  public String  getData()                       { return this.data;           }
  public void    setReadOnly(boolean readOnly)   { this.readOnly    = readOnly; }
  public boolean getReadOnly()                   { return this.readOnly;        }
  public void    setId(String id)                { this.id          = id;       }
  public String  getId()                         { return this.id;              }
  public void    setSession(boolean session)     { this.session     = session; }
  public boolean getSession()                    { return this.session;         }

  public int  doEndTag() throws JspException
  {
    String data      = this.data;
    int    increment = 0;

    // Without session mode every request counts; with it, a request that has no session also
    // counts.
    if (!this.session)
    {
      increment = 1;
    }
    else
    {
        HttpSession session = pageContext.getSession();

        if (session == null)
        {
            increment = 1;
        }
        else
        {
          // count each session only once
          Object o = session.getAttribute(Counter.COUNT_TAG);
      
          // Only the first counting request in a session counts. The marker set here stops later
          // requests in the same session from incrementing.
          if (o == null && !this.readOnly)
          {
            increment = 1;
            session.setAttribute(Counter.COUNT_TAG, "yes");
          }
        }
    }

    // The default name is the page's real file path with .cnt appended.
    if (data == null)
    {
      HttpServletRequest request  = (HttpServletRequest)pageContext.getRequest();
      data = pageContext.getServletContext().getRealPath(request.getServletPath()) + ".cnt";
    }

    // The check is only a shortcut; if two threads race here, putIfAbsent keeps the first object,
    // so both then lock the same one.
    if (locks.get(data) == null)
    {
      locks.putIfAbsent(data, new Object());
    }

    long count ;
    // Holds one lock object per file name, shared with ResetCounter, so the read, increment and
    // write run as one step.
    synchronized(locks.get(data))
    {
      File file = lookupFile(data);
  
      // A missing file means a count of zero, so the first counted hit writes 1.
      if (!file.exists())
      {
        count = 0;
      }
      else
      {
        try (DataInputStream is = new DataInputStream(new FileInputStream(file)))
        {
          count = is.readLong();
        }
        catch (Exception e)
        {
          throw new JspException(e.getMessage());
        }
      }
  
      // A file holding 41 becomes 42 and 42 is shown; in read-only mode 41 is shown and the file
      // stays as it was.
      if (increment!=0 && !this.readOnly)
      {
        count++;

        // Overwrites the file with the count as one 8-byte long, the format readLong expects.
        try (DataOutputStream os = new DataOutputStream(new FileOutputStream(file)))
        {
          os.writeLong(count);
        }
        catch (Exception e)
        {
          throw new JspException(e.getMessage());
        }
      }
    }
  
    // Without an id the count is printed; with one it becomes a String page attribute, the
    // variable strVariable declares.
    if (this.id == null)
    {
      try
      {
        pageContext.getOut().print(count);
      }
      catch (IOException e)
      {
        throw new JspException(e.getMessage());
      }
    }
    else
    {
      pageContext.setAttribute(this.id, count+"", PageContext.PAGE_SCOPE);
    }

    // Resets the attributes to their defaults so a reused handler does not keep this use's
    // settings.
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
    this.id        = null;
    this.session   = false;
    this.readOnly  = false;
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
