package kd.fi.er.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The hospitality and meeting forms need their licence group: here there is none, so the form does not open. */
class ErCheckPermissionPluginTest {

    @Test
    void formWithoutTheLicenceGroupDoesNotOpen() {
        // Empty records hold no licence group, so opening the meeting form is cancelled with the
        // licence message.
        String out = JobRun.form("{}", "--form", "er_meetingapply", "--type", "form", "--plugin", ErCheckPermissionPlugin.class.getName(),
            "--click", "btnok");
        assertTrue(out.contains("open cancelled: 没有央国企招待/会议费管理分组许可，请联系管理员。"), out);
    }
}
