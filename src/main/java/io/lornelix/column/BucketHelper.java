package io.lornelix.column;

import io.lornelix.file.IO;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

public class BucketHelper {
    
    /**
     * Turns a stored path into one relative to absoluteRoot. A path with a scheme keeps only its
     * last folder, and its parent must be "part-<ipart>". When core and node folders are both
     * found, the node segment is removed and core becomes "part-<ipart>".
     */
    public static String loadPath(String absoluteRoot, DataInputStream indexIn, int ipart) throws IOException {
        absoluteRoot = absoluteRoot.replaceAll("\\\\", "/");
        String path = IO.loadString(indexIn);        
        if (path.contains("\\")) {
            path = path.replaceAll("\\\\", "/");
        }
        if (path.startsWith(absoluteRoot)) {
            path = path.substring(absoluteRoot.length());
        }
        /* Path with a scheme (e.g. HDFS): only the bucket folder is kept,
         * its parent folder has to be the expected part folder.
         */
        else if (path.matches("[\\w]+://.*")) { // HDFS
            File pathAsFile = new File(path);
            String bucketFolder = pathAsFile.getName();
            String partFolder = pathAsFile.getParentFile().getName();
            String expectedPartFolder = "part-" + ipart;
            if (!partFolder.equals(expectedPartFolder)) {
                throw new IllegalStateException("We expected to find " + expectedPartFolder + " in " + path);
            }
            path = bucketFolder;
        }
        String core = IO.findFolderName(path, "core");
        String node = IO.findFolderName(path, "node");

        if (core != null && node != null) {
            path = path.replace(node + "/", "").replace(core, "part-"+ipart); // don't forget the slash at end, otherwise the expression "node-1" would match both "node-14" and "node-1"
        }
        return path;
    }

}
