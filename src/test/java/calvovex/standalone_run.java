package calvovex;

import java.io.File;
import java.nio.file.Files;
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
    return run_main("calvovex.calvovex_standalone", home, args);
  }

  public static standalone_run run_main(String main_class, File home, String... args) throws Exception
  {
    List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-Djava.awt.headless=true", "-Duser.home=" + home.getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
        main_class));
    command.addAll(Arrays.asList(args));
    // The output goes to a file: read from a pipe, it would keep a run that hangs from timing out.
    File output = new File(home, "output.txt");
    Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
    standalone_run run = new standalone_run();
    boolean ended = process.waitFor(60, TimeUnit.SECONDS);
    run.m_output = new String(Files.readAllBytes(output.toPath()));
    if (!ended)
    {
      process.destroyForcibly();
      throw new AssertionError("still running after 60 s: " + run.m_output);
    }
    run.m_exit = process.exitValue();
    return run;
  }
}
