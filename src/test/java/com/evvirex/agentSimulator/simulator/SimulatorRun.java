package com.evvirex.agentSimulator.simulator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.rules.ExternalResource;

/**
 * Runs the EPM stand-in (stubs/epm) and the simulator in child JVMs, as the README runs them, and
 * keeps the lines that the stand-in prints for each message it decodes.
 */
public class SimulatorRun extends ExternalResource {
    public static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    public File workDir;
    public final List<String> records = Collections.synchronizedList(new ArrayList<String>());
    private final List<Process> processes = new ArrayList<Process>();

    @Override
    protected void before() throws IOException {
        workDir = Files.createTempDirectory("simrun").toFile();
        for (String logConf : new File(".").list()) {
            if (logConf.endsWith(".xml") && !logConf.equals("pom.xml")) {
                Files.copy(Paths.get(logConf), new File(workDir, logConf).toPath());
            }
        }
    }

    public static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    public static String readExample(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get("examples", path)), StandardCharsets.UTF_8);
    }

    public File write(String name, String text) throws IOException {
        File file = new File(workDir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Copies an example folder into the work folder, with the stand-in's port put in place of the example's. */
    public File copyExample(String name, int port) throws IOException {
        File target = new File(workDir, name);
        Files.walk(Paths.get("examples", name)).filter(Files::isRegularFile).forEach(source -> {
            try {
                String text = new String(Files.readAllBytes(source), StandardCharsets.UTF_8);
                write(name + "/" + Paths.get("examples", name).relativize(source), text.replace("18080", String.valueOf(port)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return target;
    }

    /** Runs an INTERNAL_FEEDER scenario folder with conn, stats and tuples folders. */
    public int runFeeder(File scenario) throws Exception {
        String path = scenario.getPath() + File.separator;
        return runSimulator(null, "INTERNAL_FEEDER", path + "conn", "false", "0", path + "stats", "false", "0", path + "tuples", "false", "0");
    }

    /** Starts the stand-in and waits until it listens. */
    public void startStandIn(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(JAVA, new File("stubs/epm/EpmStandIn.java").getAbsolutePath()));
        command.addAll(Arrays.asList(args));
        Process standIn = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(standIn);
        final BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;) {
                    records.add(line);
                }
            } catch (IOException e) {
                records.add("READ FAILED " + e);
            }
        });
        reader.setDaemon(true);
        reader.start();
        long deadline = System.currentTimeMillis() + 60000;
        while (matching("^READY.*").isEmpty()) {
            if (System.currentTimeMillis() > deadline || !standIn.isAlive()) {
                throw new IllegalStateException("stand-in did not start: " + records);
            }
            Thread.sleep(100);
        }
    }

    /** Runs Simulator.main in a child JVM in the work folder, feeding stdin (or nothing), and returns its exit code. */
    public int runSimulator(String stdin, String... args) throws Exception {
        return runMain(stdin, Simulator.class.getName(), args);
    }

    /** Runs a main class in a child JVM in the work folder; its output goes to simulator.out. */
    public int runMain(String stdin, String mainClass, String... args) throws Exception {
        Process simulator = startMain(mainClass, args);
        OutputStream in = simulator.getOutputStream();
        if (stdin != null) {
            in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        in.close();
        if (!simulator.waitFor(5, TimeUnit.MINUTES)) {
            simulator.destroyForcibly();
            throw new IllegalStateException(mainClass + " did not end; records: " + records);
        }
        return simulator.exitValue();
    }

    /** Starts a main class in a child JVM in the work folder, without waiting for it. */
    public Process startMain(String mainClass, String... args) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "-cp", System.getProperty("java.class.path"),
                "-Doracle.standin.dir=" + oracleDir(), mainClass));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true)
                .redirectOutput(new File(workDir, "simulator.out")).start();
        processes.add(process);
        return process;
    }

    private String oracleDir() {
        return new File(workDir, "oracle").getPath();
    }

    /** A connection to this run's stand-in Oracle database (stubs/oracle), which its child JVMs share. */
    public Connection oracle() throws SQLException {
        System.setProperty("oracle.standin.dir", oracleDir());
        return DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:1521:SIMDB", "simdbuser", "DB_PASSWORD_PLACEHOLDER");
    }

    /** Runs SQL statements on this run's stand-in Oracle database. */
    public void seed(String... statements) throws SQLException {
        try (Connection connection = oracle(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /** Waits until the stand-in has printed count lines that match, and returns them. */
    public List<String> await(String regex, int count, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (matching(regex).size() < count) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException(count + " x " + regex + " not seen in " + records);
            }
            Thread.sleep(200);
        }
        return matching(regex);
    }

    public List<String> matching(String regex) {
        Pattern pattern = Pattern.compile(regex);
        List<String> found = new ArrayList<String>();
        synchronized (records) {
            for (String record : records) {
                if (pattern.matcher(record).find()) {
                    found.add(record);
                }
            }
        }
        return found;
    }

    public String simulatorOutput() throws IOException {
        return new String(Files.readAllBytes(new File(workDir, "simulator.out").toPath()), StandardCharsets.UTF_8);
    }

    /** A log file that the simulator wrote under the work folder's Logs. */
    public String log(String name) throws IOException {
        return new String(Files.readAllBytes(new File(workDir, "Logs/" + name).toPath()), StandardCharsets.UTF_8);
    }

    @Override
    protected void after() {
        for (Process process : processes) {
            process.destroyForcibly();
        }
    }
}
