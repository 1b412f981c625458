-- Stand-in for the inventory database on SQL Server: a script for H2 in MODE=MSSQLServer,
-- run by the JDBC URL of the app's server setting (INIT=RUNSCRIPT FROM 'stubs/sqlserver.sql').
-- It holds what the app's T-SQL calls: dbo.getEmplRgh, dbo.getNazwaMAT, dbo.V01_BZR_98041
-- and dbo.DataFromTableScannersOne2, with the employees and materials tables they read.
CREATE SCHEMA IF NOT EXISTS dbo;

-- employees and the warehouse they have rights to (none: NULL or no row)
CREATE TABLE IF NOT EXISTS dbo.Pracownicy (NrPracownika INT PRIMARY KEY, Magazyn VARCHAR(50));

-- materials by feature code (cecha); the unit stands in the name, as "(szt)" or "(kg)"
CREATE TABLE IF NOT EXISTS dbo.Materialy (Cecha INT PRIMARY KEY, Nazwa VARCHAR(200));

-- the scanners' rows; DataFromTableScannersOne2 marks a row processed
CREATE TABLE IF NOT EXISTS dbo.V01_BZR_98041 (Id INT IDENTITY PRIMARY KEY, Typ INT, Dane VARCHAR(500),
    _UserName VARCHAR(50), myStamp VARCHAR(100), Przetworzony BIT DEFAULT 0 NOT NULL);

CREATE ALIAS IF NOT EXISTS dbo."getEmplRgh" AS $$
String getEmplRgh(java.sql.Connection con, int nr) throws java.sql.SQLException {
    java.sql.PreparedStatement st = con.prepareStatement("SELECT Magazyn FROM dbo.Pracownicy WHERE NrPracownika = ?");
    st.setInt(1, nr);
    java.sql.ResultSet rs = st.executeQuery();
    return rs.next() ? rs.getString(1) : null;
} $$;

CREATE ALIAS IF NOT EXISTS dbo."getNazwaMAT" AS $$
String getNazwaMAT(java.sql.Connection con, int cecha) throws java.sql.SQLException {
    java.sql.PreparedStatement st = con.prepareStatement("SELECT Nazwa FROM dbo.Materialy WHERE Cecha = ?");
    st.setInt(1, cecha);
    java.sql.ResultSet rs = st.executeQuery();
    return rs.next() ? rs.getString(1) : null;
} $$;

CREATE ALIAS IF NOT EXISTS dbo.DataFromTableScannersOne2 AS $$
int dataFromTableScannersOne2(java.sql.Connection con, String myStamp) throws java.sql.SQLException {
    java.sql.PreparedStatement st = con.prepareStatement("UPDATE dbo.V01_BZR_98041 SET Przetworzony = 1 WHERE myStamp = ?");
    st.setString(1, myStamp);
    return st.executeUpdate();
} $$;
