package shadows;

import android.media.MediaRecorder;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the microphone: Robolectric's MediaRecorder writes nothing, so on stop this copies
 * the sound file that the system property "microphone" names into the recorder's output file
 * (nothing when none is named).
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
  public static final String SETTING = "microphone";

  /**
   * Nothing is captured: stop copies the named file, where Android records the microphone.
   */
  @Implementation
  @Override
  protected void stop() {
    super.stop();
    String sound = System.getProperty(SETTING, "");
    if (sound.isEmpty()) {
      return;
    }
    try {
      Files.copy(Path.of(sound), Path.of(getOutputPath()), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
