package com.example.mpinwentaryzacja;

import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;

// Opens a connection to the inventory database (SQL Server, through jTDS).
public class ConnectionClass {
	private static final String TAG = "MPS";
	// JDBC URL of the database server, set by MainActivity from the settings
	public static String url = "";

	public Connection CONN() {
		Connection conn = null;
		try {
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			conn = DriverManager.getConnection(url);
		} catch (Exception e) {
			Log.e(TAG, "CONN", e);
		}
		return conn;
	}
}
