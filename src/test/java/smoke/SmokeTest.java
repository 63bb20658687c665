package smoke;
import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void runs() {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    assertEquals("机器人", a.getString(com.galbetia.robot.R.string.app_name));
  }
}
