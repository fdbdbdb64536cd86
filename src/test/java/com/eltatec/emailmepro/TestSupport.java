package com.eltatec.emailmepro;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.eltatec.emailmepro.db.DataHelper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: GreenMail as the SMTP server, an account on it, and the system's part in running services. */
public final class TestSupport {
    public static final String USER = "me@test.example";
    public static final String PASSWORD = "secret";

    private TestSupport() {
    }

    /** A GreenMail SMTP server on a free port of this machine, with the account's login. */
    public static GreenMail startSmtp() {
        GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        greenMail.start();
        greenMail.setUser(USER, USER, PASSWORD);
        return greenMail;
    }

    /** Stores an account that sends through greenMail and returns its id. */
    public static int addAccount(String name, GreenMail greenMail) {
        SmtpConnection smtp = new SmtpConnection();
        smtp.setName(name);
        smtp.setHost("127.0.0.1");
        smtp.setPort(greenMail.getSmtp().getPort());
        smtp.setEmailAddress(USER);
        smtp.setUserName(USER);
        smtp.setPassword(PASSWORD);
        DataHelper db = new DataHelper(RuntimeEnvironment.getApplication());
        int id = db.insertSmtp(smtp);
        db.closeDatabase();
        return id;
    }

    /**
     * Runs every service that startService queued, as Android would: an IntentService handles
     * its intent on this thread, any other service gets onStartCommand. Returns how many ran.
     */
    public static int runStartedServices() throws Exception {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            if (controller.get() instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
            } else {
                controller.startCommand(0, count + 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            controller.destroy();
            count++;
        }
        return count;
    }
}
