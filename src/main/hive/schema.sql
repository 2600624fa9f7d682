-- Database and table that LoadToHive adds its partitions to. The table's location is the directory
-- LoadToHive moves files into, so hive.warehouse.dir is the database's directory. Run with
-- --hivevar warehouse=<hive.warehouse.dir> --hivevar table=<hive.table.name>.
create database if not exists pangu_test location '${hivevar:warehouse}';
use pangu_test;
create table if not exists ${hivevar:table} (line string)
partitioned by (server string, `table` string, dt string)
location '${hivevar:warehouse}/${hivevar:table}';
