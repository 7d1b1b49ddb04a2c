/*
 * Validates a web UI certificate entity on create and update, collecting MessageData keys in a
 * list instead of throwing, so an empty list means the entity is accepted. Both paths first check
 * that the entity has an internal certificate and stop there if not, because every later check
 * reads it. Create then refuses a second web UI certificate and checks expiry. Update checks
 * expiry and then, except for HA or upgrade import/export requests, checks the trust chain; for a
 * non-self-signed leaf this writes decrypted certificate text to temporary files, runs openssl
 * verify with a timeout and deletes the files afterwards. The static helpers each return one
 * message or null, and addIfNotNull gathers them.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.pjb.utils.CertificateUtils;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.devicesetting.WebUICertificate;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.security.CertificateToolBox;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Validator class for {@link WebUICertificate}
 */
@Component
public class WebUICertificateValidator extends ConfigEntityValidator<WebUICertificate>{


    /**
     * Joined to file names by plain concatenation, so the configured value needs a trailing
     * separator: "/tmp/certs/" yields "/tmp/certs/root.crt".
     */
    @Value("${certificate.temporary.location}")
    String tempDir;


	/**
	 * The maximum time to execute any Command in ms
	 */
	protected static final int CMD_TIMEOUT_MSECS = 30000;
	/**
	 * logger object
	 */
	static Logger logger = LoggerFactory.getLogger(WebUICertificateValidator.class);

	// The repository where the configuration objects are stored.
	private ConfigurationEntityRepository configurationEntityRepository;

	private ProcessTaskHelper processTaskHelper;

	/**
	 * Constructor for service. Creates Validator with repository injected.
	 *
	 * @param configurationEntityRepository
	 *            - the repository that stores objects in the system
	 */
	@Autowired
	public WebUICertificateValidator(ConfigurationEntityRepository configurationEntityRepository, ProcessTaskHelper processTaskHelper) {
		this.configurationEntityRepository = configurationEntityRepository;
		this.processTaskHelper = processTaskHelper;
	}

	@Override
	protected List<MessageData> validateCreate(ActionType action, WebUICertificate entity, ValidationContext context) {

		// Messages accumulate here; the caller reads an empty list as a passing validation.
		List<MessageData> messageDataList = new ArrayList<>();

		addIfNotNull(messageDataList,
				validateInternalCertificateIsNotNull(entity)
		);

		//Return early when the WebUICertificate's InternalCertificate is null - no point in running more validations
		if (messageDataList.size() > 0) {
			return messageDataList;
		}

		// Only one web UI certificate may exist: any instance found with the context's
		// RepositoryParam gives VAL.webCertAlreadyExists.
		addIfNotNull(messageDataList,
			validateNoExistingWebUICertificates(
				this.configurationEntityRepository,
				entity, context)
		);

		// Runs even when a duplicate was found, so create can report the duplicate and the expiry
		// message together.
		addIfNotNull(messageDataList,
				validateInternalCertificateIsNotExpired(entity)
		);

		return messageDataList;
	}

	@Override
	protected List<MessageData> validateUpdate(ActionType action, WebUICertificate entity, ValidationContext context) {

		logger.info("Update Certificate in Management Web Server flow invoked.");
		List<MessageData> messageDataList = new ArrayList<>();

		addIfNotNull(messageDataList,
			validateInternalCertificateIsNotNull(entity)
		);

		//Return early when the WebUICertificate's InternalCertificate is null - no point in running more validations
		if (messageDataList.size() > 0) {
			return messageDataList;
		}

		// An expired certificate does not stop the method; the chain checks below still run and
		// can add further messages.
		addIfNotNull(messageDataList,
			validateInternalCertificateIsNotExpired(entity)
		);

		
		InternalCertificate leafCert = entity.getCertificate();

		// For HA and upgrade import/export requests the method returns after the null and expiry
		// checks, skipping the chain checks and the openssl process.
		RepositoryParam param = (RepositoryParam)context.getParam();
		if (param.isFromEitherOf(
				RepositoryParam.RequestSourceType.HA_IMPORT_EXPORT,
				RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT)) {
			return messageDataList;
		}

		// A self-signed leaf is its own root, so any supplied chain entry is rejected with
		// VAL.selfSignedLeafWithChain.
		if (CertificateUtils.checkIfSelfSigned(leafCert)) {
			if (entity.getTrustChain().size() != 0) {
				messageDataList.add(new MessageData("VAL.selfSignedLeafWithChain", entity));
			}
		} else {
			// Running Openssl check only on non-self signed cert
			try {
				// runOpensslVerifyCommand treats the last element of this list as the root and
				// every earlier one as an intermediate, so it depends on the order returned by
				// sortTrustChain.
				List<ExternalCACertificate> sortedTrustChain = CertificateUtils.sortTrustChain(entity.getCertificate(), entity.getTrustChain());
				runOpensslVerifyCommand(leafCert, sortedTrustChain);
			} catch (ApplicationException appException) {
				// A non-zero openssl exit arrives as ApplicationException with
				// VAL.opensslCertificates; its messages are added to the list rather than
				// propagated.
				messageDataList.addAll(appException.getAllMessages());
			} catch (IOException ioException) {
				// An IOException from the temporary-file handling is logged and reported to the
				// user as VAL.invalidCertificate.
				logger.error("Failed to interact with cert files: " + ioException);
				messageDataList.add(new MessageData("VAL.invalidCertificate", entity));
			}
		}
	 return messageDataList;
	}

	/**
	 * Writes the leaf, the root and any intermediates as decrypted text into fixed file names
	 * under tempDir, runs openssl verify on them, and throws ApplicationException on a non-zero
	 * exit. An empty chain makes getLast throw IllegalArgumentException.
	 */
	private void runOpensslVerifyCommand(InternalCertificate leafCert, List<ExternalCACertificate> sortedTrustChain) throws IOException {

		final String ROOT_CRT_PATH = tempDir + "root.crt";
		final String INTERMEDIATE_CRT_PATH = tempDir + "intermediates.crt";
		final String LEAF_CRT_PATH = tempDir + "leaf.crt";
		// Example: a sorted chain [I1, I2, R] writes R to root.crt and appends I1 then I2 to
		// intermediates.crt, which is passed through -untrusted; a chain [R] uses
		// CMD_NO_INTERMEDIATES instead.
		final String[] CMD = new String[] { "/usr/bin/openssl", "verify", "-CAfile", ROOT_CRT_PATH, "-untrusted",  INTERMEDIATE_CRT_PATH, LEAF_CRT_PATH };
		final String[] CMD_NO_INTERMEDIATES = new String[] { "/usr/bin/openssl", "verify", "-CAfile", ROOT_CRT_PATH, LEAF_CRT_PATH };
		File leaf = new File(LEAF_CRT_PATH);
		File rootCA = new File(ROOT_CRT_PATH);
		File intermediateCAs = new File(INTERMEDIATE_CRT_PATH);
		String[] cmd = CMD;
		
		NGFWFileUtils.writeStringToFile(leaf, EncryptionUtil.decrypt(leafCert.getCert().getEncryptedString()));
		NGFWFileUtils.writeStringToFile(rootCA, EncryptionUtil.decrypt(getLast(sortedTrustChain).getCert().getEncryptedString()));
		// With one element the chain is only the root, the loop below writes nothing and
		// intermediates.crt is never created, so the -untrusted argument must be dropped.
		if (sortedTrustChain.size() == 1) {
			cmd = CMD_NO_INTERMEDIATES;
		}
		// Each intermediate is appended with a newline after it, so consecutive certificate blocks
		// stay separated within the single file.
		for(int i = 0; i < sortedTrustChain.size() - 1; i++) {
			NGFWFileUtils.writeStringToFile(intermediateCAs, EncryptionUtil.decrypt(sortedTrustChain.get(i).getCert().getEncryptedString()), true);
			NGFWFileUtils.writeStringToFile(intermediateCAs, "\n",true);
		}
		// Temporary files are removed even when verification fails, so no stale intermediates are appended to later
		try {
			// Blocks for at most CMD_TIMEOUT_MSECS, which is 30 seconds.
			ProcessResponse response = processTaskHelper.executeWithTimeout(cmd, CMD_TIMEOUT_MSECS, true);
			
			// Every output line is logged before the exception, so the openssl reason is kept in
			// the log while the user gets only the message key.
			if (response.getExitCode() != 0) {
				logger.error("Unable to run verify certificate chain with openssl " + response.getExitCode());
				for (String line : response.getResult()) {
					logger.error("Failure output: " + line);
				}
				throw new ApplicationException("VAL.opensslCertificates");
			}
		} finally {
			NGFWFileUtils.forceDelete(leaf);
			NGFWFileUtils.forceDelete(rootCA);

			// intermediates.crt is written only when the chain has more than one element, which
			// matches this condition.
			if (sortedTrustChain.size() > 1) {
				NGFWFileUtils.forceDelete(intermediateCAs);
			}
		}
	}

	/**
	 * Returns the root of the sorted chain; a null or empty list is rejected with
	 * IllegalArgumentException.
	 */
	private ExternalCACertificate getLast(List<ExternalCACertificate> sortedTrustChain) {
		
		if(sortedTrustChain == null || sortedTrustChain.size() == 0) {
			throw new IllegalArgumentException("Trust chain cannot be empty or null.");
		}
		
		return sortedTrustChain.get(sortedTrustChain.size() - 1);
	}

	/**
	 *
	 * @param entity    - the entity
	 * @param target    - target (not used)
	 * @param relName   - relation name (not used)
	 * @param traversalDepth    - traversal depth
	 * @param context   - the context
	 * @return          - an empty list
	 */
	@Override
	protected List<MessageData> validateDependentChange(
					WebUICertificate entity,
					ConfigEntity target,
					String relName,
					int traversalDepth,
					ValidationContext context) {

		return new ArrayList<>();
	}

	/**
	 * Reads the internal certificate without a null check, so it must run after
	 * validateInternalCertificateIsNotNull has passed; it returns
	 * VAL.expiredCertificateMgmtWebServer when checkCertificateValidity reports false, and null
	 * otherwise.
	 */
	protected static MessageData validateInternalCertificateIsNotExpired(WebUICertificate entity) {
		//Check that the entity is valid based upon the expiry of its InternalCertificate
		String certificate = CertificateToolBox.ensureCertIsDecrypted(entity.getCertificate().getCert().getEncryptedString());
		if (!CertificateToolBox.checkCertificateValidity(certificate)) {
			logger.error("The WebUICertificate's InternalCertificate is expired.");
			return new MessageData("VAL.expiredCertificateMgmtWebServer", entity);
		}

		return null;
	}

	protected static MessageData validateInternalCertificateIsNotNull(WebUICertificate entity) {
		//Validate the internal certificate exists
		if (entity.getCertificate() == null) {
			logger.error("The WebUICertificate's InternalCertificate is null.");
			return new MessageData("VAL.webCertMissingInternalCert", entity);
		}

		return null;
	}

	protected static MessageData validateNoExistingWebUICertificates(ConfigurationEntityRepository repository, WebUICertificate entity, ValidationContext context) {
		//We do not allow WebUICertificate objects to be added if they already exist.
		if (repositoryContainsAWebUICertificate(repository, context)) {
			logger.error("WebUICertificate object already exists");
			return new MessageData("VAL.webCertAlreadyExists", entity);
		}

		return null;
	}

	/**
	 * A null result from the repository counts the same as an empty one, meaning that no web UI
	 * certificate exists.
	 */
	protected static boolean repositoryContainsAWebUICertificate(ConfigurationEntityRepository repository,  ValidationContext context) {
		Collection<WebUICertificate> webUICertificates = repository.getAllObjectsOfType(WebUICertificate.class, (RepositoryParam)context.getParam());
		return (webUICertificates != null && webUICertificates.size() != 0);
	}

	protected static List<MessageData> addIfNotNull(List<MessageData> messageDataList, MessageData messageData) {
		if (messageData != null) messageDataList.add(messageData);
		return messageDataList;
	}
}
