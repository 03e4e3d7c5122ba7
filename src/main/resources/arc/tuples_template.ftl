<#-- ARC tuples message: "tuples" holds the activities rendered by activity_template.ftl -->
{"tuples":[<#list tuples as tuple>${tuple}<#sep>,</#list>]}