package io.lornelix.yarn;

import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfYarnOptions;
import io.lornelix.file.HadoopFile;
import io.lornelix.file.IO;
import io.lornelix.util.JsonHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.yarn.api.ApplicationConstants;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.LocalResource;
import org.apache.hadoop.yarn.api.records.LocalResourceType;
import org.apache.hadoop.yarn.api.records.LocalResourceVisibility;
import org.apache.hadoop.yarn.api.records.URL;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.apache.hadoop.yarn.util.Records;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Yarn utils used during launcher job to specify files containing Lornelix configuration.
 *
 */
public class GaYarnUtils {

    private static final Logger LOGGER = LogManager.getLogger(GaYarnUtils.class);

    /**
     * Serialize Kerberos credentials.
     *
     * @param tokenRenewer renewer.
     * @return Kerberos ByteBuffer.
     * @throws IOException
     */
    public static ByteBuffer getSerializedTokens(String tokenRenewer) throws IOException {
        if (!isKerberized()) return null;

        FileSystem fs = FileSystem.get(ConfYarnOptions.YARN_CONFIGURATION);

        Credentials credentials = new Credentials();

        if (tokenRenewer == null || tokenRenewer.length() == 0) {
            throw new IOException("Can't get Master Kerberos principal for the RM to use as renewer");
        }

        // For now, only getting tokens for the default file-system.
        final Token<?> tokens[] = fs.addDelegationTokens(tokenRenewer, credentials);
        if (tokens != null) {
            for (Token<?> token : tokens) {
                LOGGER.info("Got delegation token for " + fs.getUri() + "; " + token);
            }
        }
        DataOutputBuffer dob = new DataOutputBuffer();
        credentials.writeTokenStorageToStream(dob);
        return ByteBuffer.wrap(dob.getData(), 0, dob.getLength());
    }

    /**
     * Gets container context by command, indicating we copy or not files the local files.
     *
     * @param command      command to run.
     * @param isCopy       true if we need to copy local files to Hdfs.
     * @param serializedTokens Map of serialized tokens.
     * @return container context.
     * @throws IllegalArgumentException
     * @throws IOException
     */
    public static ContainerLaunchContext getContext(String command, boolean isCopy, ByteBuffer serializedTokens) throws IllegalArgumentException, IOException {
        ContainerLaunchContext ctx = Records.newRecord(ContainerLaunchContext.class);
        HashMap<String, LocalResource> res = new HashMap<String, LocalResource>();

        loadConfiguration(res, isCopy);

        ctx.setLocalResources(res);
        ctx.setCommands(
                Collections.singletonList(
                        command + " 1>"
                                + ApplicationConstants.LOG_DIR_EXPANSION_VAR
                                + "/stdout" + " 2>"
                                + ApplicationConstants.LOG_DIR_EXPANSION_VAR
                                + "/stderr"
                )
        );


        if (serializedTokens != null) {
            ctx.setTokens(serializedTokens.duplicate());
        }

        return ctx;
    }

    private static boolean isKerberized(){
        return ConfYarnOptions.KERBEROS.getBoolean() && UserGroupInformation.isSecurityEnabled();
    }

    /**
     * Add a file to the local resources if path exists.
     *
     * @param res    local resources.
     * @param path   path to check.
     * @param isCopy true if we need to copy local files to Hdfs.
     * @throws IllegalArgumentException
     * @throws IOException
     */
    private static void addFile(HashMap<String, LocalResource> res, String path, boolean isCopy) throws IllegalArgumentException, IOException {
        LocalResource lr = createPackage(path, isCopy);
        if (lr != null) {
            res.put(path, lr);
        }
    }

    /**
     * Create a folder hierarchy in Hdfs.
     *
     * @param localPath the local path to keep hierarchy
     * @throws IOException
     */
    private static void createDirectory(String localPath) throws IOException {
        LOGGER.info("Creating directory '" + localPath + "'...");
        String hdfsUrl = ConfYarnOptions.DIRECTORY.getString() + "/" + localPath;
        String hdfsPath = hdfsUrl.substring(hdfsUrl.indexOf('/', 7));
        HadoopFile hfile = HadoopFile.get(hdfsUrl);
        hfile.mkdirs(hdfsPath);
    }

    /**
     * Scans a folder recursively and add in 'res' every file not starting with '.'.
     *
     * @param res     local resources.
     * @param pathDir folder to register to local resources.
     * @param isCopy  true if we need to copy local files to Hdfs.
     * @throws IllegalArgumentException
     * @throws IOException
     */
    public static void addDir(HashMap<String, LocalResource> res, String pathDir, boolean isCopy) throws IllegalArgumentException, IOException {
        createDirectory(pathDir);
        String[] list = new File(pathDir).list();

        if (list == null) return;

        for (String file : list) {
            if (!file.startsWith(".")) {
                String path = pathDir + "/" + file;
                if (new File(path).isDirectory()) {
                    addDir(res, path, isCopy);
                } else {
                    LocalResource lr = createPackage(path, isCopy);
                    // Test again to remove useless LocalResource.
                    if (lr != null) {
                        res.put(path, lr);
                    }
                }
            }
        }
    }

    /**
     * Load configuration and register a local resource for each item defined in the JSON config file.
     *
     * @param res    local resources.
     * @param isCopy true if we need to copy local files to Hdfs.
     * @throws IOException
     */
    private static void loadConfiguration(HashMap<String, LocalResource> res, boolean isCopy) throws IOException {
        InputStream document = GaYarnLauncher.class.getClassLoader().getResourceAsStream("yarn-deploy.json");

        if (document == null) {
            throw new FileNotFoundException("No yarn-deploy.json found. GaYarn can't deploy configured nodes.");
        }

        JsonObject jobj;
        try (InputStream in = document; JsonReader jsonReader = JsonHelper.createReader(in)) {
            jobj = jsonReader.readObject();
        }

        JsonString version = jobj.getJsonString("version");
        LOGGER.info("Loading Yarn resources for version '" + version + "'");

        for (JsonValue v : jobj.getJsonArray("directories")) {
            addDir(res, ((JsonString) v).getString(), isCopy);
        }

        for (JsonValue v : jobj.getJsonArray("files")) {
            addFile(res, ((JsonString) v).getString(), isCopy);
        }
    }

    /**
     * Create a LocalResource pointing to the Hdfs copy of a local file, copying the file first if asked.
     *
     * @param localPath
     * @param isCopy
     * @return
     * @throws IllegalArgumentException
     * @throws IOException
     */
    public static LocalResource createPackage(String localPath, boolean isCopy) throws IllegalArgumentException, IOException {
        if (!new File(localPath).exists()) {
            return null;
        }

        String hdfsUrl = ConfYarnOptions.DIRECTORY.getString() + "/" + localPath;
        String hdfsPath = hdfsUrl.substring(hdfsUrl.indexOf('/', 7));
        HadoopFile hfile = HadoopFile.get(hdfsUrl);

        if (isCopy) {
            OutputStream out = hfile.create(hdfsPath);
            IO.transfer(null, null, new FileInputStream(localPath), out);
            out.close();
        }

        LocalResource res = Records.newRecord(LocalResource.class);
        URL url = ConverterUtils.getYarnUrlFromPath(new Path(hdfsUrl));
        res.setResource(url);
        res.setSize(hfile.getLen(hdfsPath));
        res.setTimestamp(hfile.getModificationTime(hdfsPath));
        res.setType(LocalResourceType.FILE);
        res.setVisibility(LocalResourceVisibility.APPLICATION);

        return res;
    }

    public static void checkConfiguration() {
        List<String> nodes = Arrays.asList(ConfBaseOptions.NODES.getArray());
        int distinctNodes = new HashSet<String>(nodes).size();
        if (distinctNodes < nodes.size()) {
            throw new IllegalArgumentException("Error: please specify distinct node yarn hosts.");
        }
    }

    /**
     * Apply particular properties to Yarn Configuration.
     * @param yarnConf
     */
    public static void applyYarnProperties(Configuration yarnConf){
        yarnConf.set("yarn.resourcemanager.hostname", ConfYarnOptions.RESOURCE_MANAGER.getString());

        try {
            HadoopFile.setConf(HadoopFile.getDefaultNameNode(), yarnConf);
        }
        catch (IOException e){
            LOGGER.error("Error during applying properties to Yarn Configuration.", e);
        }
    }

    /**
     * Print Yarn Configuration properties.
     * @param yarnConf
     */
    public static void printYarnConfiguration(Configuration yarnConf){

        try {
            java.net.URL url = GaYarnLauncher.class.getClassLoader().getResource("yarn-site.xml");
            if(url != null) {
                String rmHaIds = yarnConf.get("yarn.resourcemanager.ha.rm-ids");
                LOGGER.info("*** Yarn Configuration properties ***");
                logYarnProperty("yarn-site.xml", url.getPath());
                logYarnProperty("yarn.resourcemanager.hostname", yarnConf.get("yarn.resourcemanager.hostname"));
                logYarnProperty("yarn.resourcemanager.ha.enabled", yarnConf.get("yarn.resourcemanager.ha.enabled"));
                logYarnProperty("yarn.resourcemanager.ha.rm-ids", rmHaIds);
                logYarnProperty("yarn.resourcemanager.connect.retry-interval.ms", yarnConf.get("yarn.resourcemanager.connect.retry-interval.ms"));
                logYarnProperty("yarn.resourcemanager.ha.automatic-failover.enabled", yarnConf.get("yarn.resourcemanager.ha.automatic-failover.enabled"));
                if(rmHaIds != null) {
                    String[] confPrefixes = new String[]{"yarn.resourcemanager.address", "yarn.resourcemanager.hostname"};
                    for (String rmHaId : rmHaIds.split(",")) {
                        for (String confPrefix : confPrefixes) {
                            String confKey = confPrefix + "." + rmHaId.trim();
                            logYarnProperty(confKey, yarnConf.get(confKey));
                        }
                    }
                }
            } else{
                LOGGER.info("Default yarn-site.xml not found in classpath.");
            }
        }
        catch (Exception ignored){

        }
    }

    private static void logYarnProperty(String key, String value){
        LOGGER.info(String.format("*** %s: %s", key, value));
    }

    /**
     * @return true if Lornelix was submitted in dynamic mode, false for static mode.
     */
    public static boolean isDynamicMode(){
        return ConfBaseOptions.NODES.getArray().length == 0;
    }
}
