/*
 * Holds strings naming an entity, a select field, an entry and a source, plus a status array, all
 * set once through a fluent Builder whose setters return the builder itself for chaining.
 */
package kd.fi.er.model;

public class EntityInfo {
    
    public String entityName;
    
    public String selectFiled;
    
    public String entryName;
    
    public String sourceName;
    
    public String[] status;
    
    /**
     * Private, so instances come only from Builder.build(); fields whose setter was never called
     * stay null.
     */
    private EntityInfo(Builder builder) {
        entityName = builder.entityName;
        selectFiled = builder.selectFiled;
        entryName = builder.entryName;
        sourceName = builder.sourceName;
        // Only the array reference is stored, so the builder, the caller and this object share one
        // array.
        status = builder.status;
    }
    

    @Override
    public String toString() {
        // Status is left out of the text; %1$s to %4$s pick arguments by position.
        return String.format("entityName:%1$s,selectFiled:%2$s,entryName:%3$s,sourceName:%4$s", entityName, 
            selectFiled, entryName, sourceName);
    }

    public static final class Builder {

        private String entityName;
        private String selectFiled;
        private String entryName;
        private String sourceName;
        private String[] status;
        
        
        public Builder() {
        }
        
        public Builder entityName(String val) {
            entityName = val;
            return this;
        }
        
        public Builder selectFiled(String val) {
            selectFiled = val;
            return this;
        }
        
        public Builder entryName(String val) {
            entryName = val;
            return this;
        }
        
        public Builder sourceName(String val) {
            sourceName = val;
            return this;
        }
        
        /**
         * Sets the status field, despite the method's name.
         */
        public Builder statusName(String[] val) {
            status = val;
            return this;
        }
        
        /**
         * Each call makes a new EntityInfo from the builder's current values.
         */
        public EntityInfo build() {
            return new EntityInfo(this);
        }
    }
    
}
