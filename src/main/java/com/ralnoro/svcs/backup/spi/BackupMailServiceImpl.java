/*
 * Builds and sends a plain-text notification mail about a backup, recovery or other operation. The
 * sender address is read from the public properties of the first global root software component,
 * and the recipients come from the backup configuration's e-mail list; no mail is built unless
 * both are present. The body is assembled in a buffer from resource-bundle text and stored in the
 * email field, which send() hands to the mail service given through setMailService. The mail
 * service is not injected here, so nothing is sent until a caller sets it.
 */
package com.ralnoro.svcs.backup.spi;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.metadata.util.ConfigurablePropertiesUtil;
import com.ralnoro.services.information.metadata.SoftwareComponentInterface;
import com.ralnoro.svcs.backup.client.BackupDetails;
import com.ralnoro.svcs.backup.client.BackupServiceException;
import com.ralnoro.svcs.backup.client.BackupSourceNode;
import com.ralnoro.svcs.backup.client.OperationDetails;
import com.ralnoro.svcs.backup.client.RecoveryDetails;
import com.ralnoro.svcs.backup.dao.BackupServiceUtils;
import com.ralnoro.svcs.backup.dao.OMRDeploymentBackupConfiguration;
import com.ralnoro.svcs.mail.client.Mail;
import com.ralnoro.svcs.mail.client.MailAddress;
import com.ralnoro.svcs.mail.client.MailServiceInterface;
import com.ralnoro.text.Message;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class  BackupMailServiceImpl
{
	/**
	 * It is the mail service implementation.
	 * 
	 */

	private MailServiceInterface mailService;
	@Autowired
	@Qualifier("DeploymentBackupConfiguration")
	private OMRDeploymentBackupConfiguration backupConfigComponent;
	/**
	 * Map key under which getGlobalRootProperties stores the sender address.
	 */
	private static final String SENDER = "sender";
	private static final String RECEIVER = "receiver";
	/**
	 * Class identifier used to look up the global root software component.
	 */
	private static final String GLOBALROOT_COMPONENT_CLASSIDENTIFIER = "globalroot";
	/**
	 * send() sets this to true after handing a mail to the service; nothing in this class sets it
	 * back to false.
	 */
	private boolean flag = false;
	private final Logger logger = Logger
			.getLogger(BackupMailServiceImpl.class);

	/**
	 * sendEmailNotification writes this just before send() reads it, so the two must run in that
	 * order on the same instance.
	 */
	Mail email;

	/**
	 * Getter of Mail service object
	 * 
	 * @return mailService, mail service object
	 */
	public MailServiceInterface getMailService()
	{
		return mailService;
	}

	/**
	 * Setter of Mail service object
	 * 
	 * @param msi
	 *            mail service object
	 */
	public void setMailService(MailServiceInterface msi)
	{
		mailService = msi;
	}

	/**
	 * It calls send() method of mailservice interface , to send email
	 * 
	 * @return boolean, true if it successful in sending the email to user
	 */

	private boolean send()
	{
		// When no service has been set, the mail is dropped and only an info line is logged.
		if (mailService != null)
		{

			mailService.send(email);
			flag = true;
		} else
		{
			logger.info("Mail service not initialized.");
		}
		return flag;
	}

	/**
	 * Reads the public properties of the global root software component.
	 * 
	 * @return Map<String, String> containing the sender e-mail address, if one is set.
	 */
	@SuppressWarnings("deprecation")
	private Map<String, String> getGlobalRootProperties()
	{
		// The returned map is never null; it is empty when no component is found, when the sender
		// property is absent, or when the lookup fails.
		Map<String, String> globalProps = new HashMap<String, String>();
		String sender = null;
		try
		{
			@SuppressWarnings("unchecked")
			List<SoftwareComponentInterface> softwareComponents = backupConfigComponent
					.getSoftwareComponents(GLOBALROOT_COMPONENT_CLASSIDENTIFIER);
			// Only the first component in the list is read.
			if (softwareComponents != null && softwareComponents.size() > 0)
			{
				try
				{
					SoftwareComponentInterface globalrootInstance = softwareComponents
							.get(0);
					Map<String, String> publicProperties = new HashMap<String, String>();
					Map<String, String> privateProperties = new HashMap<String, String>();
					ConfigurablePropertiesUtil
							.getObjectProperties(
									(SoftwareComponent) globalrootInstance
											.getRepositoryEntity(),
									publicProperties, privateProperties);
					// Only the public property map is consulted for the sender.
					sender = publicProperties.get("server.mailsrv.email.sender.address");
					if(sender!=null)globalProps.put(SENDER, sender);
				}catch (RemoteException e)
				{
					logger.error(e.getMessage());
					// The outer catch below catches this wrapped exception, so a lookup failure
					// ends as a printed stack trace and an empty map and does not reach the
					// caller.
					throw new BackupServiceException(e);
				} catch (MdException e)
				{
					logger.error(e.getMessage());
					throw new BackupServiceException(e);
				} 
			}
	}catch(BackupServiceException e1)
	{
		e1.printStackTrace();
		}
		return globalProps;
	}

	/**
	 * Creates the email saying status of an operation, error messages, details
	 * of hosts which are part of operation etc. and send that mail using MailServiceInterface.
	 * 
	 * @param OperationDetails
	 *            operationDetails, details about an operation
	 */

	public void sendEmailNotification(OperationDetails operationDetails, String errorLog) throws BackupServiceException
	{
		Map<String,String> prop = getGlobalRootProperties();
		String subject = null;
		String adminUser = null;
		StringBuffer htmlText = new StringBuffer();
		String[] recipients = null;
		if (prop != null)
		{
			adminUser = prop.get(SENDER);
		}
		recipients = backupConfigComponent
				.getEmailToList();
		// A sender and a non-null recipient list are both required before any mail is built.
		if (recipients != null && adminUser != null)
		{
			logger.info("Got User to send notification mail");
			List<String> list = new ArrayList<String>();
			// Null and empty entries are dropped; for example, {"a", "", null} becomes a
			// one-element array.
			for (String s : recipients)
			{
				if (s != null && s.length() > 0)
					list.add(s);
			}
			recipients = list.toArray(new String[list.size()]);
			subject = RB.getStringResource("BackupMailServicesImpl.backup.email.subject.txt");
			// The body takes one of three shapes. A named operation gets a type-specific heading
			// plus status, start time, error message and a numbered list of its source nodes. An
			// unnamed operation gets the no-operation text plus status and error message. A null
			// operation gets only the no-operation text.
			if (operationDetails != null
					&& operationDetails.getName() != null) {
				// BackupDetails and RecoveryDetails get their own templates; any other subtype
				// gets the generic operation template.
				if (operationDetails instanceof BackupDetails)
				{
					htmlText.append(Message.format(RB.getStringResource("BackupMailServicesImpl.backup.email.htmlText.fmt"),operationDetails.getName()));
				} else if (operationDetails instanceof RecoveryDetails)
				{
					htmlText.append(Message.format(RB.getStringResource("BackupMailServicesImpl.recovery.email.htmlText.fmt"),operationDetails.getName()));
				} else
				{
					htmlText.append(Message.format(RB.getStringResource("BackupMailServicesImpl.operation.email.htmlText.fmt"),operationDetails.getName()));
				}
				if (operationDetails.getStatus() != null) {
				
						htmlText.append("\n" + "\n" + Message.format(RB.getStringResource("BackupMailServicesImpl.operation.status.fmt"),operationDetails.getStatus()));
				}
				if (operationDetails.getStartTime() != null)
				{
					
						htmlText.append("\n" + "\n" + Message.format(RB.getStringResource("BackupMailServicesImpl.operation.starttime.fmt"),operationDetails.getStartTime()));
				}

				if (operationDetails.getErrorMessage() != null) 
				{
					
					htmlText.append("\n" + "\n" + Message.format(RB.getStringResource("BackupMailServicesImpl.operation.errormsg.fmt"),operationDetails.getErrorMessage()));
				}
				// Nodes are numbered from 1 in the set's iteration order, so two nodes give
				// entries 1 and 2.
				Set<BackupSourceNode> sourceNodes = BackupServiceUtils.getUniqueSourceNodes(operationDetails.getConfig());
int j = 1;
for (BackupSourceNode node : sourceNodes)
					{
					        htmlText.append("\n" + "\n" + RB.getStringResource("BackupMailServicesImpl.environment.detail.txt") +" "+ j +" :  "+  node.toString());
							j++;
						}
			} else if (operationDetails != null && operationDetails.getName() == null)
			{
				htmlText.append(RB.getStringResource("BackupMailServicesImpl.nooperation.email.htmlText.txt"));
				if (operationDetails.getStatus() != null)
				{
					
						htmlText.append("\n" + "\n" + Message.format(RB.getStringResource("BackupMailServicesImpl.operation.status.fmt"),operationDetails.getStatus()));
				}
				if (operationDetails.getErrorMessage() != null)
				{
					
					htmlText.append("\n" + "\n" + Message.format(RB.getStringResource("BackupMailServicesImpl.operation.errormsg.fmt"),operationDetails.getErrorMessage()));
				}
			} else {
				htmlText.append(RB.getStringResource("BackupMailServicesImpl.nooperation.email.htmlText.txt"));
			}
			// The error log is appended whichever branch built the body.
			if(errorLog != null)
			{
				htmlText.append("\n" + "\n" + RB.getStringResource("BackupMailServicesImpl.exception.txt") +" "+ errorLog);
			}

			email = new Mail();
			email.setFromAddress(new MailAddress(adminUser, null));
			MailAddress[] mailAddress = new MailAddress[recipients.length];

			for (int i = 0; i < recipients.length; i++)
			{
				mailAddress[i] = new MailAddress(recipients[i], null);
			}
			// If every recipient was filtered out, the error is only logged; the mail is still
			// built with an empty To list and passed to send().
			if(mailAddress.length == 0)
			{
				logger.error("Not able to send notification as receiver email id is not specified");
			}
			email.setToAddresses(mailAddress);
			email.setSubject(subject);
			email.setTextMessage(htmlText.toString());
			logger.info("Got email object");
			// The result of send() is ignored here, so a missing mail service shows only in the
			// log.
			send();
		} else
		{
			logger.info("Not able to send notification as receiver or sender is not provided");
		}
	}
}
