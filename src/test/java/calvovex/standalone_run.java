package calvovex;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the program as a user does, headless in a JVM of its own, since closing the wizard ends
 * the JVM; home is the user's folder that the local settings are read from and written to.
 */
public class standalone_run
{
  public int m_exit;

  public String m_output;

  public static standalone_run run(File home, String... args) throws Exception
  {
    List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-Djava.awt.headless=true", "-Duser.home=" + home.getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
        "calvovex.calvovex_standalone"));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    standalone_run run = new standalone_run();
    run.m_output = new String(process.getInputStream().readAllBytes());
    if (!process.waitFor(60, TimeUnit.SECONDS))
    {
      process.destroyForcibly();
      throw new AssertionError("still running after 60 s: " + run.m_output);
    }
    run.m_exit = process.exitValue();
    return run;
  }
}
