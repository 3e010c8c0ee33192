-- Slots of the workforce schedule: LoadScheduleServlet inserts them, ScheduleServlet assigns them.
CREATE TABLE IF NOT EXISTS wfm_tmp_schedule (
  dbid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  earliest_start DATETIME NOT NULL,
  pbrk1_start DATETIME NULL,
  pbrk1_end DATETIME NULL,
  ubrk1_start DATETIME NULL,
  ubrk1_end DATETIME NULL,
  pbrk2_start DATETIME NULL,
  pbrk2_end DATETIME NULL,
  latest_stop DATETIME NOT NULL,
  agent_group_dbid INT NOT NULL,
  outsourcer VARCHAR(255),
  agent_dbid INT NOT NULL DEFAULT '0',
  assigned CHAR(1) NOT NULL DEFAULT '0'
);
