<%@ taglib prefix="t" tagdir="/WEB-INF/tags" %><%@ include file="/WEB-INF/head.jspf" %>
<p>Hello ${param.name}, <%= 6 * 7 %></p>
<% out.print(request.getParameter("name").length()); out.print(" chars"); %>
<jsp:include page="part.jsp"/>
<t:box>${param.name}</t:box>
