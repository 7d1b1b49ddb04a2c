package com.cisco.smx.common.sql;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Creates an sql connection.
 */
public class SQLConnectionProvider implements ISQLConnectionProvider {
	private String connectionUrl = null;
	private DBCredentialsProvider credentialsProvider = null;
	/**
	 * connection timeout passed to the driver, or null for the driver default.
	 */
	private String connectionTimeout = null;

	/**
	 * 
	 * @param driverClass
	 * @param connectionUrl
	 * @param credentialsProvider
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws ShortBufferException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public SQLConnectionProvider(String driverClass, String connectionUrl,
			DBCredentialsProvider credentialsProvider) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		this(driverClass, connectionUrl, credentialsProvider, null);
	}

	/**
	 * 
	 * @param driverClass
	 * @param connectionUrl
	 * @param dbCredentialsProvider
	 * @param connectionTimeout
	 *            Connection timeout passed to the driver.
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws ShortBufferException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public SQLConnectionProvider(String driverClass, String connectionUrl,
			DBCredentialsProvider dbCredentialsProvider, String connectionTimeout) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, ShortBufferException, IllegalBlockSizeException,
			BadPaddingException {
		this.credentialsProvider = dbCredentialsProvider;
		this.connectionTimeout = connectionTimeout;
		// Loading and instantiating the driver class registers it with DriverManager before any
		// getConnection call.
		Class.forName(driverClass).newInstance();
		this.connectionUrl = connectionUrl;
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Credentials are read on every call, so a provider whose values change is picked up
		// without rebuilding this object.
		Connection conn;
		Properties props = new Properties();
		props.put("user", this.credentialsProvider.getUsername());
		props.put("password", this.credentialsProvider.getPassword());
		// connectionTimeout is passed as a driver property only when set; otherwise the driver
		// default applies.
		if (connectionTimeout != null) {
			props.put("connectionTimeout", this.connectionTimeout);
		}
		conn = DriverManager.getConnection(connectionUrl, props);
		return conn;
	}

}
