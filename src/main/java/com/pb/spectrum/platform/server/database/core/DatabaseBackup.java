/*
 * JMX-managed component that runs an external backup command against a graph database server and
 * can zip the result. Setters are filled first, then start() must run before any backup because it
 * builds the host:port address the command uses. backup() runs the command only when backups are
 * enabled. getZipFile always runs it and, on exit code 0, zips the backup directory into a file in
 * the temporary directory. runBackupTool starts a separate JVM with the configured library path,
 * the parent environment plus two home/config variables, and logs its output through
 * ProcessStreamHandler.
 */
package com.pb.spectrum.platform.server.database.core;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.platform.server.common.CommonConfiguration;
import com.pb.spectrum.platform.server.common.backup.Backupable;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.platform.container.database:manager=DatabaseBackup", description = "DatabaseBackup")
public class DatabaseBackup implements Backupable {
    private final Logger logger = LoggerFactory.getLogger(DatabaseBackup.class);
    private static final String OBJECT_TYPE = "Database";

    private static final String BACKUP_ZIP = "backup";

    private static final String NEO4J_HOME = "NEO4J_HOME";
    private static final String NEO4J_CONF = "NEO4J_CONF";

    private static final String NEO4J_BACKUP_TOOL = "org.neo4j.cli.AdminTool";

    private String host;
    private String port;
    private String urlStr;
    private boolean backupEnabled;
    private String backupDirectory;
    private String libPath;
    private CommonConfiguration configuration;

    public DatabaseBackup() {
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setBackupDirectory(String backupDirectory) {
        this.backupDirectory = backupDirectory;
    }

    public void setBackupEnabled(boolean backupEnabled) {
        this.backupEnabled = backupEnabled;
    }

    public void setLibPath(String libPath) {
        this.libPath = libPath;
    }

    public void setConfiguration(CommonConfiguration configuration) {
        this.configuration = configuration;
    }

    public void start() {
        // A host of the form "remote:dbhost" splits into ["remote", "dbhost"] and becomes
        // "dbhost"; a host without ":" stays as it is.
        String[] urls = StringUtils.split(host, ":");
        if (urls.length > 0 && urls[0].equals("remote")) {
            host = urls[1];
        }

        // A port range such as "6362-6372" is reduced to its first port, "6362".
        if (port.contains("-")) {
            String[] ports = port.split("-");
            // use the first one
            port = ports[0];
        }

        // Passed to the tool as the --from address.
        urlStr = host + ":" + port;
    }

    @ManagedOperation(description = "Backup the current repository")
    public void backup() throws Exception {
        // When disabled this returns without running or auditing anything.
        if (!backupEnabled) {
            return;
        }

        doBackup();
    }

    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true, objectId = "Backup", objectType = OBJECT_TYPE)
    private int doBackup() throws Exception {
        try {
            File backupDir = new File(backupDirectory);

            // A path that exists but is a file stops the backup; a missing directory is created.
            if (backupDir.exists() && !backupDir.isDirectory()) {
                throw new Exception("backup directory does not exist.");
            } else if (!backupDir.exists()) {
                backupDir.mkdirs();
            }

            logger.info("Backing up repository to " + backupDir.getCanonicalFile().toPath().normalize());

            // Arguments follow the tool class on the command line; the database name is fixed.
            int result = runBackupTool("backup", "--from", urlStr, "--backup-dir", backupDirectory, "--database", "graphdb");

            // A non-zero exit is only logged here and returned, so backup() does not fail on it;
            // getZipFile turns it into an exception.
            if (result != 0) {
                logger.error("Error during backup result code {}", result);
            }

            return result;
        } catch (Exception e) {
            logger.error("Exception during backup", e);
            // Callers get only the message; the full stack trace is logged just above.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Back up the repository and zip the contents of the back up directory.
     *
     * @return -- zip file with the back up of the repository
     * @throws Exception when the back up or the zipping fails.
     */
    @Override
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true, objectId = "BackupInZipFile", objectType = OBJECT_TYPE)
    public File getZipFile() throws Exception {
        try {

            // The zip is made only after the tool exits with code 0.
            int result = doBackup();

            if (result != 0) {
                logger.error("Error during backup: result code {}", result);
                throw new Exception("Error during backup  result code " + result);
            }

            return createBackupZip();
        } catch (Exception e) {
            logger.error("Exception during backup", e);
            throw new Exception(e.getMessage());
        }
    }

    private int runBackupTool(String... args) throws Exception {
        // exec with an environment array replaces the child's whole environment, so the parent's
        // variables are copied in first as KEY=VALUE strings with keys and values trimmed.
        Map<String, String> parentEnv = System.getenv();
        int parentEnvSize = parentEnv.size();

        String[] envKey = new String[parentEnvSize];
        String[] envValue = new String[parentEnvSize];

        int i = 0;

        for (Map.Entry<String, String> entry : parentEnv.entrySet()) {
            envKey[i] = entry.getKey();
            envValue[i++] = entry.getValue();
        }

        // Two slots past the copied variables are kept for the home and config variables set
        // below.
        String[] envProperty = new String[parentEnvSize + 2];
        for (i = 0; i < parentEnvSize; i++)
            envProperty[i] = envKey[i].trim() + "=" + envValue[i].trim();

        String spectrumRoot = new File(configuration.getRootDir().trim()).getCanonicalPath();

        // Uses <root>/repository as home and its conf folder when that directory exists, otherwise
        // <root>/server and <root>/server/conf.
        File neo4jHome = new File(spectrumRoot + "/repository");
        if (neo4jHome.exists()) {
            envProperty[parentEnvSize] = NEO4J_HOME.trim() + "=" + spectrumRoot + "/repository";
            envProperty[parentEnvSize + 1] = NEO4J_CONF.trim() + "=" + spectrumRoot + "/repository/conf";
        } else {
            envProperty[parentEnvSize] = NEO4J_HOME.trim() + "=" + spectrumRoot + "/server";
            envProperty[parentEnvSize + 1] = NEO4J_CONF.trim() + "=" + spectrumRoot + "/server/conf";
        }

        List<String> allArgs = new ArrayList<>();
        // The command is: java -cp <libPath> <tool class>, followed by the caller's arguments.
        allArgs.addAll(Arrays.asList(BackupUtil.getJavaExecutable().toString(), "-cp", libPath, NEO4J_BACKUP_TOOL));
        allArgs.addAll(Arrays.asList(args));
        Process process = Runtime.getRuntime().exec(allArgs.toArray(new String[0]), envProperty);
        // quiet=false, so read errors on the child's streams are logged; waitForResult returns the
        // exit code, or -1 if this thread is interrupted while waiting.
        return new ProcessStreamHandler(process, logger, false).waitForResult();
    }

    /**
     * Zip the contents of the back up directory into a file in the temporary directory.
     *
     * @return -- zip file with the back up of the repository
     * @throws Exception when the zip file cannot be created.
     */
    private synchronized File createBackupZip() throws Exception {

        // Every zip goes into one shared backup-tmp folder under the JVM temporary directory.
        File tmpDir = new File(System.getProperty("java.io.tmpdir"), "backup-tmp");

        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }

        File backupDir = new File(backupDirectory);
        // The name is "backup" plus LocalDate.toString() (yyyy-MM-dd) plus ".zip", so zips made on
        // the same day share a name; synchronized keeps two calls on this instance from writing it
        // at once.
        String backupName = BACKUP_ZIP + (LocalDate.now().toString()) + ".zip";
        File zipFile = new File(tmpDir, backupName);
        // ZipUtil.zip reports failure by returning false, which is turned into an exception here.
        if (ZipUtil.zip(backupDir, zipFile)) {
            return zipFile;
        } else {
            throw new Exception("Error to zip back up file");
        }
    }
}
