package framework.reznic.net.acra;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain-text mail (the feedback form) over SMTP without authentication. The server is
 * the one the system properties feedback.smtp.host and feedback.smtp.port name, by default
 * localhost:3025.
 */
public class ACRAMailSender
{
	public static final String PROPERTY_HOST = "feedback.smtp.host";
	public static final String PROPERTY_PORT = "feedback.smtp.port";
	public static final String DEFAULT_HOST = "localhost";
	public static final String DEFAULT_PORT = "3025";

	/** Connect and read timeout in ms, so a dead server does not hang the caller. */
	private static final String TIMEOUT = "10000";

	/**
	 * Sends body from the address from to the address to. Returns true once the server has taken
	 * the mail; throws when it could not be sent, so the caller can tell the user.
	 */
	public boolean send(String from, String subject, String body, String to) throws MessagingException
	{
		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.host", System.getProperty(PROPERTY_HOST, DEFAULT_HOST));
		props.put("mail.smtp.port", System.getProperty(PROPERTY_PORT, DEFAULT_PORT));
		props.put("mail.smtp.auth", "false");
		props.put("mail.smtp.connectiontimeout", TIMEOUT);
		props.put("mail.smtp.timeout", TIMEOUT);

		Session session = Session.getInstance(props);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");
		message.setSentDate(new Date());
		Transport.send(message);
		return true;
	}
}
