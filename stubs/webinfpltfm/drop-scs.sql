-- Stands in for the web infrastructure platform's script that drops the content server's tables
-- (<sashome>/SASWebInfrastructurePlatform/9.4/Config/Deployment/Data/postgresql/drop-scs.sql); run by the backup
-- server's content recovery with the delimiter $$ on the content server's own database.
DROP SCHEMA IF EXISTS public CASCADE
$$
