<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html>
<head><title>New facade</title></head>
<body>
<h1>Authentication method of facade <bean:write name="newFacade" property="facadeServerName" scope="session"/></h1>
<form action="newFacadeExtended.do" method="post">
  <logic:iterate id="method" name="authNMethodList" scope="session">
    <input type="radio" name="chosenAuthNMethod" value="<bean:write name="method" property="textualRepresentation"/>"/>
    <bean:write name="method" property="textualRepresentation"/><br/>
  </logic:iterate>
  <input type="hidden" name="wssURL" value="<bean:write name="newFacade" property="wssURL" scope="session"/>"/>
  <input type="hidden" name="facadeServerName" value="<bean:write name="newFacade" property="facadeServerName" scope="session"/>"/>
  <input type="hidden" name="username" value="<bean:write name="newFacade" property="username" scope="session"/>"/>
  <input type="hidden" name="password" value="<bean:write name="newFacade" property="password" scope="session"/>"/>
  <input type="submit" value="Create facade"/>
</form>
</body>
</html>
