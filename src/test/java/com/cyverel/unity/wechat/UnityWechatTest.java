package com.cyverel.unity.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityWechatTest {
    private Activity activity;
    private UnityWechat plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new UnityWechat(activity);
    }

    @Test
    public void savedDataOutlivesTheInstance() {
        UnityWechat.saveData("level", "7");
        new UnityWechat(activity);
        assertEquals("7", UnityWechat.readData("level"));
    }

    @Test
    public void wechatIsNotInstalledOnAPlainPhone() {
        plugin.initialize("wx1", "secret", null);
        assertFalse(plugin.isWXAppInstalled());
    }
}
