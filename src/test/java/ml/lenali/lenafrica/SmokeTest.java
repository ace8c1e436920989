package ml.lenali.lenafrica;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SmokeTest extends LenaliTestBase {
    @Test
    public void setUpUserGoesToMain() {
        setUpUser("+22370123456", "Awa");
        LenaliSplashActivity a = Robolectric.buildActivity(LenaliSplashActivity.class).setup().get();
        assertEquals(LenaliActivity.class.getName(), nextStartedActivity(a).getComponent().getClassName());
        LenaliActivity main = Robolectric.buildActivity(LenaliActivity.class).setup().get();
        idle();
    }

    @Test
    public void secondTestStartsEmpty() {
        LenaliSplashActivity a = Robolectric.buildActivity(LenaliSplashActivity.class).setup().get();
        assertEquals("ml.lenali.lenafrica.user.account.LanguageSelectionActivity", nextStartedActivity(a).getComponent().getClassName());
    }
}
