/*
 * Runs an interactive console client for a tunnel connection on its own thread, and builds fake
 * deployment databases for it. run looks up the first active peer with role 2 through a Hibernate
 * session, connects a TunnelClient to it, and sends one status query. It then loops, reading
 * commands from standard input and sending CCM or raw tunnel messages. Incoming messages arrive on
 * the tunnel's handler thread and are queued in receivedBuffer. getCommand prints and empties that
 * queue before each prompt. createDB writes the database and archives that the "send-db" command
 * and sendDeploymentDatabaseReady announce.
 */
package com.cisco.test;

import com.cisco.ccm.DownloadManager;
import com.cisco.deploy.DeploymentDatabase;
import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.NgfwApplication;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.manager.CCMMessage;
import com.cisco.ngfw.messages.manager.DeploymentDatabaseReady;
import com.cisco.ngfw.messages.manager.QueryDeploymentStatus;
import com.cisco.ngfw.utils.TarUtil;
import com.cisco.ngfw.utils.Util;
import com.cisco.sftunnel.NotConnectedException;
import com.cisco.sftunnel.TunnelClient;
import com.cisco.sftunnel.message.TunnelData;
import com.cisco.sftunnel.message.TunnelMessage;
import com.cisco.sftunnel.message.TunnelMessageHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;

public class TestClient implements NgfwApplication, Runnable 
{
	static final Logger logger = LogManager.getLogger(TestClient.class.getName());
	/**
	 * Because name is the primary key, inserting the same package name twice into one database
	 * fails; createDB deletes the file first and inserts each name once.
	 */
	protected static final String REQUIRED_PACKAGES_CREATE = "create table required_packages(name TEXT PRIMARY KEY,path TEXT,md5sum TEXT)";
	protected static final String REQUIRED_PACKAGES_INSERT = "insert into required_packages (name, path, md5sum) values (?, ?, ?)";

	
	/**
	 * The command loop checks this flag only after getCommand returns, so stop() takes effect once
	 * the next input line is read.
	 */
	AtomicBoolean bRunning = new AtomicBoolean(true);
	TunnelClient client;
	BufferedReader br;
	/**
	 * The tunnel handler thread adds to this queue and the console thread drains it, so it has to
	 * be a concurrent queue.
	 */
	ConcurrentLinkedQueue<String> receivedBuffer = new ConcurrentLinkedQueue<String>();

	/**
	 * Deletes any existing file at filename, builds a deployment database with a required_packages
	 * table listing a Snort archive and an export-modules archive with their MD5 sums, and returns
	 * the absolute path of a tar holding the database.
	 */
	public String createDB(String filename)
			throws ClassNotFoundException, SQLException, IOException 
	{
		(new File (filename)).delete();
		
		DeploymentDatabase db = new DeploymentDatabase();
		db.create(filename);		
		
		// These names are relative, so the text files and archives are written to the process's
		// working directory.
		String SNORT = "snort-3.0.0-noarch-10.txt";
		String PERL_LIBRARIES = "config-export-6.0.0.txt";
		String SNORT_ARCHIVE = "snort-3.0.0-noarch-10.tgz";
		String PERL_LIBRARIES_ARCHIVE = "config-export-6.0.0.tgz";

		Statement stmt = db.getConnection().createStatement();
		stmt.execute(REQUIRED_PACKAGES_CREATE);

		PrintWriter writer;
		try {
			writer = new PrintWriter(PERL_LIBRARIES, "UTF-8");
			// The random number makes each archive's content, and so its MD5 sum, differ from one
			// run to the next.
			writer.println("PERLEXPORTLIBRARIES"+(new Random()).nextLong());
			writer.close();
			TarUtil.createTarFile(new File(PERL_LIBRARIES_ARCHIVE), new File[]{ new File(PERL_LIBRARIES) });
		} catch (FileNotFoundException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// When /var/sf (below the box's root, Util.relocate) exists, the last matching "snort-75-"
		// file found under its "snort-" folders is used; otherwise a dummy Snort tarball with random
		// content is written to the working directory.
		File snortDir = new File(Util.relocate("/var/sf"));
		if ( snortDir.exists() )
		{
			FileFilter folderFilter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if ( pathname.getName().startsWith("snort-") )
						return true;
					return false;
				}
			};
			
			// listFiles returns null if /var/sf cannot be read or if a matching entry is a file
			// rather than a folder, and the loop then throws NullPointerException.
			for ( File f : snortDir.listFiles(folderFilter) ) 
			{
				FileFilter fileFilter = new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						if ( pathname.getName().startsWith("snort-75-") )
							return true;
						return false;
					}
				};
				// Each match overwrites SNORT_ARCHIVE, and File.listFiles returns entries in no
				// guaranteed order.
				for ( File f2 : f.listFiles(fileFilter))	
				{
					SNORT_ARCHIVE = f2.getAbsolutePath();
					logger.info("Found snort archive: " + SNORT_ARCHIVE);
				}
			}
		}
		else
		{
			try {
				writer = new PrintWriter(SNORT, "UTF-8");
				writer.println("SNORT"+(new Random()).nextLong());
				writer.close();
				TarUtil.createTarFile(new File(SNORT_ARCHIVE), new File[]{ new File(SNORT) });
			} catch (FileNotFoundException | UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		try {
			// One prepared statement serves both rows; the second set of setString calls replaces
			// all three parameters before the second execute.
			PreparedStatement pst = db.getConnection().prepareStatement(REQUIRED_PACKAGES_INSERT);
			pst.setString(1, "Snort");
			pst.setString(2, new File(SNORT_ARCHIVE).getAbsolutePath());
			// md5Hex reads the whole archive and returns 32 lowercase hex characters, which is
			// what the md5sum column holds.
			pst.setString(3, DigestUtils.md5Hex(new FileInputStream(SNORT_ARCHIVE)));
			pst.execute();
			
			pst.setString(1, "Export Modules");
			pst.setString(2, new File(PERL_LIBRARIES_ARCHIVE).getAbsolutePath());
			pst.setString(3, DigestUtils.md5Hex(new FileInputStream(PERL_LIBRARIES_ARCHIVE)));
			pst.execute();
			
			pst.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The name is fixed, so each call overwrites the same archive in the working directory.
		String archiveName = "445ad572-747d-11e4-bb9d-ca9acb4e74b7_UMPD.tgz";
		// The tar holds only the database file; the package archives are referenced by absolute
		// path in its table and are not included.
		TarUtil.createTarFile(new File(archiveName), 
				new File[]{ new File(filename) });
		
		return new File(archiveName).getAbsolutePath();
	}

	@Override
	public void start() throws Exception 
	{
		// Running on a separate thread lets start() return while the console loop blocks on input.
		Thread t = new Thread(this);
		t.start();
	}
	
	@Override
	public void run()
	{
		try 
		{
			System.out.println("System architecture: " + System.getProperty("os.arch"));
			
			// Because the flag is set here, only a stop() that comes after this point ends the
			// command loop.
			bRunning.set(true);
			br = new BufferedReader(new InputStreamReader(System.in));

			// A one-element array lets the anonymous Work class set the peer UUID; it stays null
			// when no active peer with role 2 exists.
			final String[] peerUuid = {null};
			
			Session session = AppLauncher.getSessionFactory().openSession();
	        session.doWork(new Work() {
	            public void execute(Connection connection) throws SQLException {
	                Statement stmt = connection.createStatement();
	                ResultSet result = stmt.executeQuery("SELECT uuid FROM EM_peers WHERE active=1 AND role=2");
	                
	                // Only the first row is used when several active peers match.
	                if(result.next())
	                {
	                	peerUuid[0] = result.getString("uuid");
	                }
	                
	                result.close();
	                stmt.close();
	            }
	        });
			session.disconnect();
	        
			
			try
			{				
				// Port 9009 is also the port that raw "send" messages are addressed to.
				client = new TunnelClient(peerUuid[0], TunnelClient.CONFIG_COMMUNICATION_MANAGER_SERVICE_ID, true);
				client.connect();

				// The handler runs on the tunnel's thread; it logs each message, queues a
				// time-stamped copy for the console, and redraws the prompt.
				client.addMessageHandler(new TunnelMessageHandler() {
					@Override
					public void handleMessage(TunnelMessage message) {
						CCMMessage ccmMessage = new CCMMessage(message);
						logger.info(String.format("RECEIVED %s (%d) %s", ccmMessage.typeName(), ccmMessage.getMessageTypes(), ccmMessage.getDataAsString()));
						receivedBuffer.add(String.format("%s %s (%d) %s", new Date(), ccmMessage.typeName(), ccmMessage.getMessageTypes(), ccmMessage.getDataAsString()) );
						// The carriage return moves the cursor to the start of the line, so the
						// prompt is redrawn with the current count, e.g. "ccm-test (2) > " with
						// two messages waiting.
						System.out.print(String.format("\rccm-test (%1d) > ", receivedBuffer.size()));
					}
				} );

				logger.info("requesting status...");
				QueryDeploymentStatus status = new QueryDeploymentStatus();
				status.setTransactionId(12345L);
				status.setTimestamp(System.currentTimeMillis());
				// Type 769 is QUERY_DEPLOYMENT_STATUS in the help listing below; the transaction
				// id 12345 is fixed for this first request.
				CCMMessage msg = new CCMMessage(769, status);
				client.sendMessage(msg);
				logger.info("status requested!");

				String command = null;
				int runCount = 1;
				int delay = 100;
				
				// The label lets "set-run-count" leave the repeat loop and skip the reset of
				// runCount and delay at the end of the iteration.
				commandLoop:
				while ((command = this.getCommand()) != null && !command.equals("exit") && bRunning.get()) 
				{
					// Commands that need arguments read parts[1]; a missing or non-numeric
					// argument is reported and the command is skipped.
					String[] parts = command.split(" ", 2);

					// A run count set by "set-run-count" applies only to the next command and is
					// reset to 1 after it.
					for ( int i = 0; i < runCount; i++ )
					{						  
						try {
						switch (parts[0])
						{
						case "set-run-count":
							// For example, "set-run-count 3 500" gives params ["3", "500"], so
							// runCount becomes 3 and delay becomes 500 ms.
							String[] params = parts[1].split(" ");
							runCount = Integer.parseInt(params[0]);
							if ( params.length > 1 )
								delay = Integer.parseInt(params[1]);
							// keep the new run count and delay for the next command
							continue commandLoop;
						
						case "send-db":
						{
							// For example, "send-db 7 1000" sends transaction 7 with dbVersion
							// 1000; with no second value, the current time in milliseconds is
							// used.
							String[] sp = parts[1].split(" ");
							int transactionId = Integer.parseInt(sp[0]);
							
							long dbVersion = System.currentTimeMillis();
							if ( sp.length > 1 )
								dbVersion = Long.parseLong(sp[1]);
							
							String dbFile = DownloadManager.DB_NAME;
							String archive = this.createDB(dbFile);
							// Here the hash covers the tar archive that createDB returns, and its
							// absolute path is the package location.
							String md5 = DigestUtils.md5Hex(new FileInputStream(archive));
	
							DeploymentDatabaseReady readyMessage = new DeploymentDatabaseReady();
							readyMessage.setTransactionId(transactionId);
							readyMessage.setDbVersion(dbVersion);
							readyMessage.setPackageLocation(archive);
							readyMessage.setMd5sum(md5);
							// Type 257 is DEPLOYMENT_DB_READY in the help listing.
							CCMMessage msg1 = new CCMMessage(257, readyMessage);
							client.sendMessage(msg1);
							System.out.println("message sent");
							break;
						}
		
						case "query-status":
						{
							QueryDeploymentStatus status1 = new QueryDeploymentStatus();
							// Everything after the command word is parsed as one integer, so
							// "query-status 12 x" throws NumberFormatException and is reported as
							// an invalid argument.
							status1.setTransactionId(Integer.parseInt(parts[1]));
							status1.setTimestamp(System.currentTimeMillis());
							CCMMessage msg1 = new CCMMessage(769, status1);
							client.sendMessage(msg1);
							System.out.println("status requested");
							break;
						}
						case "send":
						{
							// For example, "send 257 {}" gives ps ["257", "{}"]; the two JSON
							// bytes plus the 2-byte type make a 4-byte buffer.
							String[] ps = parts[1].split(" ", 2);
							byte[] payload = ps[1].getBytes();
							ByteBuffer message = ByteBuffer.allocate(payload.length + 2);
							// The first argument becomes a 2-byte message type in front of the
							// payload; values above 32767 wrap when cast to short.
							message.putShort( (short)Integer.parseInt(ps[0]) );
							message.put(payload);
							// This sends the raw bytes straight through the tunnel, without
							// building a CCMMessage.
							TunnelMessage m = new TunnelMessage(TunnelClient.CONFIG_COMMUNICATION_MANAGER_SERVICE_ID, new TunnelData(message.array()));
							client.sendMessage(m);
							System.out.println("message sent");
							break;
						}

						case "show":
						{			
							String id = "default-id";
							String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><show-data config-action=\"merge\" errors=\"continue\"><cli id=\"0\">show running-config</cli></show-data>";
							
							// "show" alone uses id "default-id" and the default XML; "show 5"
							// changes only the id; "show 5 <xml...>" replaces both.
							String[] ps = parts.length > 1 ? parts[1].split(" ", 2) : new String[]{"default-id"};
							id = ps[0];
							if ( ps.length > 1 )
								xml = ps[1];
							
							MessageType showCommand = new MessageType();
							showCommand.setMessageId(id);
							showCommand.setTimestamp(System.currentTimeMillis());
							showCommand.setName("LinaShowCommand");
							AddressType at = new AddressType();
							at.setClientId(3); // lina
							showCommand.setFrom(at);
							showCommand.setContent(xml);
							// The show request is marshalled to XML and sent as type 514,
							// LINA_SHOW_COMMAND in the help listing.
							client.sendMessage(new CCMMessage(514, JibxXMLUtility.marshallMessage(showCommand)));
							System.out.println("lina show command sent");
							break;
						}
						
						case "?":
							System.out.println("CCM reference client");
							System.out.println("-------------------------");
							System.out.println("Commands");
							printCommandHelp("exit", "obvious.");
							printCommandHelp("query-status ID", "queries the status of the transaction with id ID");
							printCommandHelp("send TYPE JSON", "sends a CCM message of type TYPE with json JSON");
							System.out.println("      DEPLOYMENT_DB_READY = 257");
							System.out.println("      LINA_SHOW_COMMAND = 514");
							System.out.println("      QUERY_DEPLOYMENT_STATUS = 769");
							printCommandHelp("send-db ID [TIME]", "sends a fake deployment database with transaction id ID and optional timestamp TIME");
							printCommandHelp("show [ID] [XML]", "sends a lina show message with the given optional id ID and optional xml XML");
							printCommandHelp("set-run-count N [DELAY]", "runs the next command N times with a delay of DELAY (default 100ms) between runs");
							break;
						// An empty input line matches here and does nothing.
						case "":
							break;
						default:
							System.out.println("I don't understand gobbletygook.");
							break;
						}
						} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
							System.out.println("missing or invalid argument, type ? for help");
							// This break leaves the repeat loop, so the remaining runs of a bad
							// command are skipped; runCount is still reset afterwards.
							break;
						}
						// The sleep also follows the last run, so "set-run-count 3" with the
						// default delay waits 3 × 100 = 300 ms in total.
						if ( runCount > 1 )
							Thread.sleep(delay);
					}

					runCount = 1;
					delay = 100;
				}
			}
			catch (IOException | ClassNotFoundException | SQLException e) 
			{
				// Connection, I/O and database failures are printed, and run then falls through to
				// System.exit.
				e.printStackTrace();
			}
		
		} 
		catch (InterruptedException e1) 
		{
			// An InterruptedException can come only from Thread.sleep between repeated runs.
			e1.printStackTrace();
		}		
		

		// The JVM exits after the loop ends for any reason, including "exit", end of input or
		// stop().
		System.exit(0);
	}

	@Override
	public void stop() {
		bRunning.set(false);
	}

	@Override
	public List<String> getHbmFiles() {
		return null;
	}

	public String getCommand() throws IOException
	{	
		String message = null;
		// Queued messages are printed oldest first, in the order the handler added them.
		while((message = receivedBuffer.poll()) != null )
			System.out.println(message);
		
		// The prompt always shows 0 here because received messages were just drained and printed
		// above.
		System.out.print("ccm-test (0) > ");
		// readLine returns null at end of input, which ends the command loop.
		return br.readLine();
	}

	/**
	 * This works like "send-db", but the package location is the relative database file name and
	 * dbVersion is always the current time.
	 */
	public void sendDeploymentDatabaseReady(int transactionId) throws NotConnectedException, IOException, InterruptedException, ClassNotFoundException, SQLException 
	{
		String dbFile = DownloadManager.DB_NAME;
		// The returned tar path is not used, but the tar file is still written to the working
		// directory.
		this.createDB(dbFile);
		// The hash is taken of the raw database file, not of the tar archive that createDB
		// returns.
		String md5 = DigestUtils.md5Hex(new FileInputStream(dbFile));

		DeploymentDatabaseReady readyMessage = new DeploymentDatabaseReady();
		readyMessage.setTransactionId(transactionId);
		readyMessage.setDbVersion(System.currentTimeMillis());
		readyMessage.setPackageLocation(dbFile);
		readyMessage.setMd5sum(md5);
		CCMMessage msg = new CCMMessage(257, readyMessage);
		client.sendMessage(msg);
	}
	
	void printCommandHelp(String command, String help)
	{
		// %-30s left-aligns the command in a 30-character column; "exit" is followed by 26 spaces,
		// which lines up the help texts.
		System.out.println(String.format("   %-30s %s", command, help));
	}
}
