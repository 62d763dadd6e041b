package obvetra.application.evvolin;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obvetra.application.evvolin.ui.SettingLayout;

import static org.junit.Assert.assertEquals;

/** The resources made by aapt reach the app: a layout inflates its custom view, which reads its
 * attributes by index from the styleable and shows the title string. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {
    @Test
    public void settingLayoutShowsTheTitleGivenInTheLayout() {
        Application app = RuntimeEnvironment.getApplication();
        View root = LayoutInflater.from(app).inflate(R.layout.dialog_growth_input, null);
        SettingLayout weight = root.findViewById(R.id.sWeight);
        TextView title = weight.findViewById(R.id.tv);
        assertEquals(app.getString(R.string.weight), title.getText().toString());
    }
}
