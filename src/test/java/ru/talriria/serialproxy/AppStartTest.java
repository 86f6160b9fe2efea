package ru.talriria.serialproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.talriria.util.Paths;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchStartsServiceAndHideClosesScreen() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SerialProxyService.class.getName(), started.getComponent().getClassName());

        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TextView text = (TextView) root.getChildAt(0);
        Button hide = (Button) root.getChildAt(1);
        assertEquals(activity.getString(R.string.check_notification), text.getText().toString());
        assertEquals(activity.getString(R.string.hide), hide.getText().toString());
        hide.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bootStartsService() {
        Application app = RuntimeEnvironment.getApplication();
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SerialProxyService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void serviceStartsInForegroundWithLogFile() throws Exception {
        Host.prepare(null);
        SerialProxyService service = Robolectric.buildService(SerialProxyService.class).create().get();
        assertEquals(service.getString(R.string.no_devices), Host.notificationText(service));
        File log = new File(Paths.getSdcardDir(), service.getPackageName() + ".log");
        assertTrue(log.length() > 0);
        SerialProxyService.SPSBinder binder = (SerialProxyService.SPSBinder) service.onBind(new Intent());
        assertSame(service, binder.getService());
    }

    @Test
    public void committedIdsNameTheirResources() {
        Application app = RuntimeEnvironment.getApplication();
        android.content.res.Resources res = app.getResources();
        assertEquals("Serial Proxy", res.getString(R.string.app_name));
        assertEquals("only_once", res.getResourceEntryName(ru.talriria.util.R.layout.only_once));
        assertEquals("ic_launcher", res.getResourceEntryName(R.drawable.ic_launcher));
        assertEquals("Theme.Transparent", res.getResourceEntryName(R.style.Theme_Transparent));
        assertEquals("ttys_layout", res.getResourceEntryName(R.xml.ttys_layout));
        assertNotNull(res.getXml(R.xml.device_options));
    }
}
