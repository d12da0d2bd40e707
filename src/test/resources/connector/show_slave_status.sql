SELECT 'absolute' AS Query_File,
       @@port AS Server_Port
