<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Object Storage</title></head>
<body>
<h1>Object Storage</h1>
<p>Module version: <span id="version">${version}</span></p>
<p>Root content store: <span id="rootContentStore">${rootContentStore}</span></p>
<#list stores as store>
<h2>${store.beanId}</h2>
<table>
  <tr><th>type</th><td>${store.type}</td></tr>
  <#if store.adapter??><tr><th>adapter</th><td>${store.adapter}</td></tr></#if>
  <#if store.configuration??>
  <#list store.configuration as key, value>
  <tr><th>${key}</th><td>${value!""}</td></tr>
  </#list>
  </#if>
</table>
<#if store.cluster??>
<p>Failed node demotion time (ms): ${store.cluster.demotionTime?c}</p>
<table>
  <tr><th>node</th><th>last accessed</th><th>last failed</th></tr>
  <#list store.cluster.nodes as node>
  <tr><td>${node.name}</td><td>${node.lastAccessed!""}</td><td>${node.lastFailed!""}</td></tr>
  </#list>
</table>
</#if>
</#list>
</body>
</html>
