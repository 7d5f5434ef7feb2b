<%@ taglib prefix="t" tagdir="/WEB-INF/tags" %>
<t:box><t:box>${param.name}</t:box></t:box> and ${param.name}
