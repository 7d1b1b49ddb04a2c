/*
 * Runs a named Perl function in a child process and captures its Data::Dumper output. The status
 * lines of that dump become a JSON-like string, which convertJsonStrToObject reads into a
 * StatusObjectData. The injected communicator, transaction manager and repository are not used
 * here; they are held only for subclasses.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.update;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.google.common.base.Joiner;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;

public abstract class UpdateManager<S extends JobExecution, T extends JobHistoryEntity>
		extends ScheduleHandler<S, T> {

	private static Logger logger = LoggerFactory.getLogger(UpdateManager.class);
	/**
	 * Passed as the timeout argument of executeWithTimeout; 7200 * 1000 gives 7,200,000.
	 */
	private long TIMEOUT_SECOND = 7200 * 1000;
	@Autowired
	private ProcessTaskHelper processTaskHelper;
	
	@Autowired protected PJBCommunicator pjbCommunicator;
	@Autowired protected PlatformTransactionManager txManager;
	@Autowired	protected ManagementEntityRepository managementRepository;
	
	public UpdateManager(S execute, Class<T> clazz) {
		super(execute, clazz);
	}
	public UpdateManager(){}

	protected String fetchUsingProcessTaskHelper(String functionName) throws TimeoutException {
		List<String> returnValues = new ArrayList<>();
		// For functionName "f" the Perl snippet is "print Dumper f()", so whatever f returns is
		// dumped to standard output.
		String methodName = "print Dumper " + functionName + "()";
		String[] perlCmd = { "perl", "-MFlyLoader", "-MData::Dumper", "-e", methodName };
		ProcessResponse response = processTaskHelper.executeWithTimeout(perlCmd,TIMEOUT_SECOND,true);
		if (0 == response.getExitCode()) {
			logger.debug("Update completed: " + functionName);
			List<String> res = response.getResult();
			// Only lines that mention one of the four status keys survive. This drops the Dumper
			// wrapper lines such as "$VAR1 = {" and "};", but it also keeps any other line whose
			// text merely contains one of those words.
			for (String line : res) {
				if (line.contains("stderr") || line.contains("stdout") || line.contains("errmess")
						|| line.contains("errcode"))
					returnValues.add(line);

			}
			// Kept lines are joined with single spaces in output order, so "'errcode' => 0," and
			// "'errmess' => 'x'," end up as one string.
			String json = Joiner.on(" ").join(returnValues);
			// Perl's Data::Dumper separates keys and values with "=>".
			// Do the replace to make it suitable for parsing as valid JSON
			json = json.replaceAll("=>", ":");
			// The wrapper places the values under a data key, which is the prefix of the four
			// paths convertJsonStrToObject reads.
			String returnJson = "{" + "data:{" + json + "}" + "}";

			return returnJson;
		}else if(-3 == response.getExitCode()){
			// Exit code -3 is handled here as a timeout and raised as a checked TimeoutException.
			// Any other non-zero code logs and returns null.
			logger.error("Time out exception had occured during installation of the update: " + response.getExitCode());
			throw new TimeoutException();
		}
		logger.error("Update failed: " + response.getExitCode());
		return null;
	}

	/**
	 * Reads errcode, errmess, stdout and stderr under data. A parse error, a missing key (JsonPath
	 * throws) or an errcode that is not an Integer all end up wrapped in a PerlSyncException with
	 * the GENERAL.unknownError key.
	 */
	protected StatusObjectData convertJsonStrToObject(String json) {
		try {
			Object obj = Configuration.defaultConfiguration().jsonProvider().parse(json);
			Integer errorcode = (Integer) JsonPath.read(obj, "$.data.errcode");
			String returnmess = (String) JsonPath.read(obj, "$.data.errmess");
			String stdout = (String) JsonPath.read(obj, "$.data.stdout");
			String stderr = (String) JsonPath.read(obj, "$.data.stderr");
			StatusObjectData statusObject = new StatusObjectData(errorcode, returnmess, stderr, stdout);
			return statusObject;
		} catch (Exception e) {
			throw new PerlSyncException("GENERAL.unknownError", e, new String[0]);
		}

	}
}
