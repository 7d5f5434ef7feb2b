<%@ tag body-content="scriptless" %><b title="${pageContext.request.method}"><jsp:doBody/></b>
