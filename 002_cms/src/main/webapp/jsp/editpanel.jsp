<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="cms" uri="/WEB-INF/cms.tld" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<div class="editpanel">
<form action="${ctx}/jsp/viewedit.do" method="post">
<input type="hidden" name="pid" value="${ep.id}">
<input type="hidden" name="language" value="<c:out value="${ep.language}"/>">
<table class="form">
<tr><th><cms:i18n key="editpanelpage.name"/></th><td><c:out value="${ep.name}"/></td>
<th><cms:i18n key="editpanelpage.language"/></th><td><c:out value="${ep.language}"/></td></tr>
<tr><th><cms:i18n key="editpanelpage.status"/></th><td><c:out value="${ep.status}"/></td>
<th><cms:i18n key="editpanelpage.template"/></th><td><c:out value="${ep.template}"/></td></tr>
<tr><th><cms:i18n key="editpanelpage.author"/></th><td colspan="3"><c:out value="${ep.author}"/></td></tr>
</table>
<c:if test="${ep.locked}"><p class="error"><cms:i18n key="editpanelpage.locked"/></p></c:if>
<c:if test="${ep.mode == 1}">
<c:if test="${!ep.locked}"><a href="${ctx}/jsp/viewedit.do?pid=${ep.id}&amp;language=<c:out value="${ep.language}"/>"><cms:i18n key="editpanelpage.edit"/></a></c:if>
<a href="${ctx}/jsp/pages.do"><cms:i18n key="editpanelpage.close"/></a>
</c:if>
<c:if test="${ep.mode == 2}">
<c:if test="${ep.saveAsDraftButton}"><input type="submit" name="draft" value="<cms:i18n key="editpanelpage.draft"/>"></c:if>
<c:if test="${ep.saveAsCompletedButton}"><input type="submit" name="completed" value="<cms:i18n key="editpanelpage.completed"/>"></c:if>
<c:if test="${ep.publishButton}"><input type="submit" name="publish" value="<cms:i18n key="editpanelpage.publish"/>"></c:if>
<c:if test="${ep.rejectButton}"><input type="submit" name="reject" value="<cms:i18n key="editpanelpage.reject"/>"></c:if>
<input type="submit" name="back" value="<cms:i18n key="editpanelpage.back"/>">
<a href="${ctx}/jsp/surfview.do?pid=${ep.id}&amp;language=<c:out value="${ep.language}"/>"><cms:i18n key="editpanelpage.preview"/></a>
</c:if>
</form>
</div>
