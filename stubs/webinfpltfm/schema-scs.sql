-- Stands in for the web infrastructure platform's script that creates the content server's schema
-- (<sashome>/SASWebInfrastructurePlatform/9.4/Config/Deployment/Data/postgresql/schema-scs.sql), run by the backup
-- server's content recovery with the delimiter $$: the schema and the cluster journal's tables (the repository
-- creates its other tables when it starts on it).
CREATE SCHEMA public
$$
create table SAS_SCS2_JOURNAL (REVISION_ID BIGINT NOT NULL, JOURNAL_ID varchar(255), PRODUCER_ID varchar(255), REVISION_DATA bytea, TENANT_ID integer NOT NULL)
$$
create unique index SAS_SCS2_JOURNAL_IDX on SAS_SCS2_JOURNAL (REVISION_ID, TENANT_ID)
$$
create table SAS_SCS2_GLOBAL_REVISION (REVISION_ID BIGINT NOT NULL, TENANT_ID integer NOT NULL PRIMARY KEY)
$$
create table SAS_SCS2_LOCAL_REVISIONS (JOURNAL_ID varchar(255) NOT NULL, REVISION_ID BIGINT NOT NULL, TENANT_ID integer NOT NULL)
$$
