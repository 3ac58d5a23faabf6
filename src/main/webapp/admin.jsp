<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html>
<head><title>Facades</title></head>
<body>
<h1>Facades</h1>
<p>Logged in: <bean:write name="username" scope="session" ignore="true"/></p>
<p>Facade URL: ${pageContext.request.scheme}://${pageContext.request.serverName}:${pageContext.request.serverPort}${pageContext.request.contextPath}/facade/<bean:write name="facadeServerName" scope="session" ignore="true"/></p>

<h2>New facade</h2>
<form action="newFacade.do" method="post">
  WSS URL: <input type="text" name="wssURL" size="50"/><br/>
  Facade name: <input type="text" name="facadeServerName"/><br/>
  Username: <input type="text" name="username"/><br/>
  Password: <input type="password" name="password"/><br/>
  <input type="submit" value="Choose authentication method"/>
</form>

<h2>Remove facade</h2>
<form action="remove.do" method="post">
  Facade name: <input type="text" name="facadeID"/>
  <input type="submit" value="Remove"/>
</form>
</body>
</html>
