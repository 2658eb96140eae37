-- Stands in for the web infrastructure platform's script that creates the content server's schema
-- (<sashome>/SASWebInfrastructurePlatform/9.4/Config/Deployment/Data/postgresql/schema-scs.sql); the content
-- repository creates its tables in it when it starts on it.
CREATE SCHEMA public
$$
