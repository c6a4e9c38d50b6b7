<%@ taglib uri="urn:com.cj.count" prefix="x" %>
<x:resetCounter cond="${param.reset == 'page'}"/>
<x:resetCounter cond="${param.reset == 'visitors'}" data="visitors.cnt" session="true"/>
<html><body>
<p>This page was opened <x:counter/> times (<a href="?reset=page">reset</a>).</p>
<p>Visitors, each session counted once: <x:counter data="visitors.cnt" session="true"/>
  (<a href="?reset=visitors">reset</a>)</p>
<x:counter data="visitors.cnt" readOnly="true" id="visitors"/>
<p>Visitors, read only into a variable: <%= visitors %></p>
</body></html>
