package com.torbeto.mobile.ezuc.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.action.DialPad;
import com.torbeto.mobile.ezuc.agent.ConnectionAgent;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.callback.WebConnectionListener;
import com.torbeto.mobile.ezuc.chat.LocationActivity;
import com.torbeto.mobile.ezuc.connection.web.CommandResultHandler;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.phone.PhoneActivity;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.SipRxData;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Registration, calls and a location fix, through the app's own parts and the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SipPhoneTest {
    private Application app;
    private ServiceController<SipPhoneService> service;
    private PhoneAgent phone;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        service = Robolectric.buildService(SipPhoneService.class).create();
        Thread.setDefaultUncaughtExceptionHandler(previous);
        Intent bind = new Intent(app, SipPhoneService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SipPhoneService.class), service.get().onBind(bind));
        PreferencesUtil.setRemainLoggedIn(app);
        PreferencesUtil.saveLicenceInfo(app, new JSONObject("{\"myLicenseList\":[{\"Voice\":\"true\"}]}"));
        phone = PhoneAgent.getInstance(app);
    }

    @After
    public void tearDown() {
        PhoneAgent.stopInstance();
        ConnectionAgent.stopInstance();
        WebAgent.stopInstance();
        service.destroy();
        idle();
    }

    /**
     * Bind, find no account, take the server's SipAccountInfoEvent push, register. The calls to
     * startPhoneEngine are ConnectionAgent's part (events 4000 and 4001), which it plays only while
     * the websocket is up.
     */
    private void register() throws Exception {
        phone.startPhoneEngine();
        idle();
        phone.startPhoneEngine();
        new CommandResultHandler(null, new WebConnectionListener(app)).processMessagesReceived(
                "{\"type\":\"SipAccountInfoEvent\",\"data\":{\"userName\":\"1001\",\"password\":\"secret\","
                        + "\"server\":\"10.0.0.5\",\"externalIp\":\"203.0.113.5\",\"tlsPort\":5061,\"externalPort\":5061}}");
        phone.startPhoneEngine();
        waitFor(() -> PhoneAgent.isRegistered == PhoneAgent.STAT_REGISTERED);
    }

    @Test
    public void registersWithTheAccountTheServerSends() throws Exception {
        register();
        assertEquals("1001", PreferencesUtil.getSipUserName(app));
        assertEquals(PhoneAgent.STAT_REGISTERED, PhoneAgent.isRegistered);
    }

    @Test
    public void keypadCallGoesActiveAndHangsUp() throws Exception {
        register();
        Activity keypad = Robolectric.buildActivity(Activity.class).setup().get();
        new DialPad(keypad, "0912345678", null, false).execute();
        waitFor(() -> phone.getCallLine(0).getState() == CallState.INCALL);
        assertEquals("0912345678", phone.getCallLine(0).getLineInfo().getNumber());
        assertEquals(PhoneActivity.class.getName(), shadowOf(keypad).getNextStartedActivity().getComponent().getClassName());

        phone.hangupCall();
        waitFor(() -> phone.getCallLine(0).getState() == CallState.IDLE);
        assertTrue(phone.isCallIdle());
    }

    @Test
    public void incomingCallRingsAndAnswers() throws Exception {
        register();
        SipRxData invite = new SipRxData();
        invite.setWholeMsg("INVITE sip:1001@10.0.0.5 SIP/2.0\r\nFrom: <sip:1002@10.0.0.5>;tag=1\r\n"
                + "Call-ID: incoming-1\r\nBL_INFO: BL_CALLER_TYPE=INBOUND\r\n\r\n");
        Field account = SipPhoneService.class.getDeclaredField("account");
        account.setAccessible(true);
        ((SipAccount) account.get(service.get())).onIncomingCall(new OnIncomingCallParam(7, invite));
        waitFor(() -> phone.getCallLine(0).getState() == CallState.INCOMING_CALL);
        assertEquals("incoming-1", phone.getCallLine(0).getSipCallId());

        phone.answerCurrentCall(false);
        waitFor(() -> phone.getCallLine(0).getState() == CallState.INCALL);
    }

    @Test
    public void locationFixShowsOnTheLocationScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationActivity screen = Robolectric.buildActivity(LocationActivity.class).setup().get();
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.033);
        fix.setLongitude(121.565);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        TextView address = screen.findViewById(R.id.addressView);
        waitFor(() -> "(25.033000, 121.565000)".contentEquals(address.getText()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
