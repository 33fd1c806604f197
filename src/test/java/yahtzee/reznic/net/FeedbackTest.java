/*
 * Tests the feedback dialog reached from the main menu and from the profile screen. Mail goes to
 * the port named by the ACRAMailSender.PROPERTY_PORT system property. One test runs a GreenMail
 * SMTP server and checks the single message it receives and that the dialog closes. The other
 * points the property at a port with no listener, so sending fails. It then checks field
 * validation, the error toast, that the dialog stays open and that cancel closes it. forgetServer
 * clears the property after each test so no port carries over to the next one.
 */
package yahtzee.reznic.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import com.flurry.android.FlurryAgent;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import framework.reznic.net.acra.ACRAMailSender;
import java.net.ServerSocket;
import javax.mail.internet.MimeMessage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The feedback dialog of the menu and the profile screen, sending over SMTP. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@After
	public void forgetServer() {
		System.clearProperty(ACRAMailSender.PROPERTY_PORT);
	}

	/**
	 * Finds the EditText in the dialog, fills it and returns it so the caller can later read its
	 * error.
	 */
	private static EditText field(Dialog dialog, int id, String text) {
		EditText edit = (EditText) dialog.findViewById(id);
		edit.setText(text);
		return edit;
	}

	@Test
	public void menuFeedbackMailsTheFormAndCloses() throws Exception {
		// dynamicPort lets GreenMail pick a free port, which is published through the system
		// property before the activity is launched.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		try {
			System.setProperty(ACRAMailSender.PROPERTY_PORT, String.valueOf(smtp.getSmtp().getPort()));
			YahtzyActivity activity = MenuExtrasTest.launchMenu();
			activity.findViewById(R.id.menu_feedback_btn).performClick();
			assertEquals("feedback", FlurryAgent.events.get(FlurryAgent.events.size() - 1));
			Dialog dialog = ShadowDialog.getLatestDialog();
			field(dialog, R.id.fd_email_textedit, "ann@example.com");
			field(dialog, R.id.fd_name_textedit, "Ann");
			field(dialog, R.id.fd_message_textedit, "Nice dice");
			dialog.findViewById(R.id.fd_ok_btn).performClick();
			assertFalse(dialog.isShowing());
			MimeMessage[] mail = smtp.getReceivedMessages();
			assertEquals(1, mail.length);
			assertEquals("ann@example.com", mail[0].getFrom()[0].toString());
			// The body is three lines joined with \n. Carriage returns added by the mail encoding
			// are stripped, and the ends trimmed, before comparing.
			assertEquals("from: ann@example.com\nname: Ann\nmessage: Nice dice", mail[0].getContent().toString().replace("\r", "").trim());
		} finally {
			smtp.stop();
		}
	}

	@Test
	public void profileFeedbackChecksFieldsKeepsDialogOnFailureAndCancels() throws Exception {
		int closed;
		// Binding port 0 gets a free port. Closing the socket at once leaves nothing listening
		// there, so the send below fails to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		System.setProperty(ACRAMailSender.PROPERTY_PORT, String.valueOf(closed));
		YahtzyActivity activity = MenuExtrasTest.launchMenu();
		activity.findViewById(R.id.multiplayBtn).performClick();
		activity.findViewById(R.id.profile_feedback_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText email = field(dialog, R.id.fd_email_textedit, "ann@example");
		EditText message = field(dialog, R.id.fd_message_textedit, "Nice dice");
		dialog.findViewById(R.id.fd_ok_btn).performClick();
		// An address with no dot after the @ is rejected on the e-mail field alone; the valid
		// message field gets no error.
		assertEquals("Enter valid e-mail", email.getError().toString());
		assertNull(message.getError());

		// The earlier error is cleared by hand so the next check can show the e-mail field is not
		// flagged again.
		email.setError(null);
		field(dialog, R.id.fd_email_textedit, "ann@example.com");
		// A message of only spaces counts as empty.
		field(dialog, R.id.fd_message_textedit, "  ");
		dialog.findViewById(R.id.fd_ok_btn).performClick();
		assertEquals("Enter Message", message.getError().toString());
		assertNull(email.getError());

		field(dialog, R.id.fd_message_textedit, "Nice dice");
		dialog.findViewById(R.id.fd_ok_btn).performClick();
		// After the failed send the OK button is enabled again and the dialog stays open, so the
		// user can retry or cancel.
		assertTrue(dialog.findViewById(R.id.fd_ok_btn).isEnabled());
		assertEquals("Error sending", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.fd_cancel_btn).performClick();
		assertFalse(dialog.isShowing());
	}
}
