<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html>
<head><title>Facade login</title></head>
<body>
<h1>Login to a WSS</h1>
<html:errors/>
<form action="login.do" method="post">
  WSS URL: <input type="text" name="wssURL" size="50"/><br/>
  Facade name: <input type="text" name="facadeServerName"/><br/>
  Username: <input type="text" name="username"/><br/>
  Password: <input type="password" name="password"/><br/>
  <input type="submit" value="Login"/>
</form>
</body>
</html>
