/*
 * Reads sensor rows through a Hibernate session and runs arbitrary SQL over the session's JDBC
 * connection. getDBData flattens every SensorData entity into a single string list, while execute
 * hands the given statement text directly to the database.
 */
package com.cisco.ngfw.utils;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.utils.logger.LogUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;

public class GetDBData {
    private static Logger logger = LogUtil.getLogger(GetDBData.class);
    @SuppressWarnings("unchecked")
	public static List<String> getDBData() {
        List<String> peers = new ArrayList<String>();
        Session session = AppLauncher.getSessionFactory().openSession();

        try {
            SensorData senorData = null;
            Transaction tx = session.beginTransaction();

            // All SensorData rows are loaded at once; the returned list holds three entries per
            // row in the fixed order ip, uid, serial number, so two rows give six entries and
            // callers must read it in triples.
            List<SensorData> lst = session.createQuery("from SensorData").list();

            for (Iterator iterator = lst.iterator(); iterator.hasNext();) {
                SensorData sensorData = (SensorData) iterator.next();
                peers.add(sensorData.getIp());
                peers.add(sensorData.getUid());
                peers.add(sensorData.getSerial_number());
            }

            tx.commit();
            session.disconnect();
        } finally {
            session.close();
        }
        return peers;
    }  

    public static void execute(final String sql) {
        Session session = AppLauncher.getSessionFactory().openSession();
        
        try {
          // doWork supplies the session's JDBC connection; no Hibernate transaction is begun here,
          // and the SQL string is executed exactly as given.
          session.doWork(
            new Work() {
                public void execute(Connection connection) throws SQLException {
                    Statement stmt = connection.createStatement();
                    stmt.execute(sql);
                    stmt.close();
                }
            }
          );
        } finally {
            session.close();
        }    
    }
}
