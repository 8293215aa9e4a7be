package io.lornelix.collection;

import java.util.Objects;

/**
 * Helper to store dictionary filename
 */
public class DicoFileName {

    /**
     * Builds the encoded name, a dash, then min_max, so partitions 0 to 3 end in -0_3.
     */
    public static String getFileName(String name, int minPart, int maxPart) {
        return Dico.encodeDicoName(name)+"-"+minPart+"_"+maxPart;
    }

    public DicoFileName(String fileName) {
        this.fileName = fileName;
        // Splits at the last dash, so dashes inside the name part are kept. With no dash,
        // fieldName stays null. Without exactly two numbers both bounds stay -1, and a non-numeric
        // bound throws NumberFormatException.
        int lastDashIndex = fileName.lastIndexOf('-');
        if (lastDashIndex!=-1) {
            fieldName = Dico.decodeDicoName(fileName.substring(0,lastDashIndex));
            String[] tabNb = fileName.substring(lastDashIndex+1).split("_");
            if (tabNb.length==2) {
                minPartition = Integer.parseInt(tabNb[0]);
                maxPartition = Integer.parseInt(tabNb[1]);
            }
        }
    }

    public DicoFileName(String fieldName, int minPart, int maxPart) {
        this.fieldName = fieldName;
        this.minPartition = minPart;
        this.maxPartition = maxPart;
        this.fileName = getFileName(fieldName,minPartition,maxPartition);
    }

    /**
     * Keeps the partition range. The rebuilt fileName takes part in equals and hashCode.
     */
    public void rename(String field) {
        fieldName = field;
        fileName = getFileName(fieldName, minPartition, maxPartition);
    }

    private String fileName;
    private String fieldName;
    private int minPartition = -1;
    private int maxPartition = -1;

    public String getFileName() {
        return fileName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getMinPartition() {
        return minPartition;
    }

    public int getMaxPartition() {
        return maxPartition;
    }

    /**
     * Both bounds are inclusive.
     */
    public boolean contains(int partitionId) {
        return partitionId>=minPartition && partitionId<=maxPartition;
    }

    /**
     * check if interval of this object intersects with interval provided by the one in parameter
     * @param dfn
     * @return true if both intervals intersect, false otherwise
     */
    public boolean intersects(DicoFileName dfn) {
        return intersects(dfn.getMinPartition(), dfn.getMaxPartition());
    }

    /**
     * check if interval points by this object intersects with interval (min, max)
     * @param min lower bound of interval to check
     * @param max upper bound of interval to check
     * @return true if both intervals intersect, false otherwise
     */
    public boolean intersects(int min, int max) {
        // Ranges overlap exactly when the smaller of the two maxes lies in both. So test this max
        // against min..max, or max against this range. For 0..10 and 2..5, 5 lies in 0..10.
        return (min<=maxPartition && max>=maxPartition)||(minPartition<=max && maxPartition>=max);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 59 * hash + Objects.hashCode(this.fileName);
        hash = 59 * hash + Objects.hashCode(this.fieldName);
        hash = 59 * hash + this.minPartition;
        hash = 59 * hash + this.maxPartition;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DicoFileName other = (DicoFileName) obj;
        if (this.minPartition != other.minPartition) {
            return false;
        }
        if (this.maxPartition != other.maxPartition) {
            return false;
        }
        if (!Objects.equals(this.fileName, other.fileName)) {
            return false;
        }
        if (!Objects.equals(this.fieldName, other.fieldName)) {
            return false;
        }
        return true;
    }

}
