<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<html>
<head>
<c:if test="${no_stop == 'true'}"><meta http-equiv="refresh" content="1"></c:if>
<link rel="stylesheet" type="text/css" href="<cms:image/>/css/edit.css">
</head>
<body>
<p><cms:i18n key="extstatisticspage.progress"/> ${str_width}</p>
<c:if test="${no_stop != 'true'}"><p><a href="extendstatistic.do?mode=start" target="_top"><cms:i18n key="extstatisticspage.show"/></a></p></c:if>
</body>
</html>
