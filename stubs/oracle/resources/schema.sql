-- Stand-in schema of the Oracle product database (see OracleStandInDriver): only the tables and
-- columns that the simulator's code reads or writes.
create table account (account_id int primary key, account_key varchar(64), company_name varchar(255));
create table static_attr (id int primary key, name varchar(255), contextual int default 0);
create table static_attr_value (id int primary key, static_attr_id int, value varchar(255));
create table endpoint (id int primary key, endpoint_type int);
create table endpoint_static_attr_value (endpoint_id int, static_attr_id int, static_attr_value_id int);
create table container (id int primary key, enabled int default 1);
create table application (id int primary key, name varchar(255), app_type_id int, container_id int, enabled int default 1);
create table "TRANSACTION" (id int primary key, name varchar(255), application_id int);
create table monitored_attr (id int primary key, name varchar(255), monitored_attr_type_id int, enabled int default 1, transaction_id int);
create table transaction_contextual (transaction_id int, contextual_id int, name varchar(255));
create table monitor (id int primary key, account_id int, application_type_id int);
create table activity (id int primary key, monitor_id int, enabled int default 1);
create table ma_vw (monitor_type varchar(255), monitor_name varchar(255), monitor_id int, activity_name varchar(255), activity_id int,
    ma_name varchar(255), ma_type int, agent_name varchar(255), account_id int);
