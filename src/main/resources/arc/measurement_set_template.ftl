<#-- the measurement sets of one ARC tuple: "measurementSet" holds those rendered by measurement_template.ftl -->
[<#list measurementSet as set>${set}<#sep>,</#list>]