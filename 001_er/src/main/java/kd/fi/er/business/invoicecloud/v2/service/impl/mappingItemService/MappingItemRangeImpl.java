/*
 * Computes the set of enabled expense item ids that one invoice line may map to for a bill.
 * getItemIds reads the bill's org from dataEntity and loads that org's available mapping configs
 * through MappingItemUtils, using the fields from getSelectFields. It keeps configs whose invoice
 * type equals the line's and whose goods-name rules match, then pools their expense item range
 * rows. A final query on the item entity drops disabled items. ExpRangeFactor carries the line's
 * invoice type and goods name, and billType decides the org column, the item entity and the item
 * entry field names.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.v2.expenserange.MappingItemUtils;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang.builder.ToStringBuilder;

public class MappingItemRangeImpl implements IInvoiceService {
    private final static String ALGO_KEY = MappingItemRangeImpl.class.getName();
    private final static Log log = LogFactory.getLog(MappingItemRangeImpl.class);

    /**
     * Supplies the org column, the item entity and the item key that getEntryItemId builds field
     * paths from.
     */
    private MappingItemWithOrgInvoiceServiceImp.BillType billType;
    private ExpRangeFactor rangeFactor;
    private DynamicObject dataEntity;

    public MappingItemRangeImpl( MappingItemWithOrgInvoiceServiceImp.BillType billType,
                                 ExpRangeFactor rangeFactor,
                                 DynamicObject dataEntity ){
        this.billType = billType;
        this.rangeFactor = rangeFactor;
        this.dataEntity = dataEntity;
    }

    @Override
    public void process() {
        throw new UnsupportedOperationException();
    }

    public Set<Long> getItemIds(){
        log.info( String.format( "费用项目范围过滤，单据分录行数据 rangeFactor: %s", rangeFactor ) );
        // Without an org no mapping config can be looked up, so an empty set is returned and no
        // query runs.
        Object org = dataEntity.get( billType.getOrgClumn() );
        if( org == null ){
            return Collections.emptySet();
        }
        List<DynamicObject> mappings = MappingItemUtils.getAvailableMapping( billType, ErCommonUtils.getPk( org ), getSelectFields() );

        String goodName = rangeFactor.getGoodName();
        String invoiceType = rangeFactor.getInvoiceType();
        // An invoice type of "0" is compared as the empty string, so it only matches configs whose
        // inv_invoicetype is empty.
        invoiceType = "0".equalsIgnoreCase( invoiceType )? "": invoiceType;
        boolean goodNameBlank = StringUtils.isBlank( goodName );
        List<DynamicObject> collection = new ArrayList<>( 0 );
        for( DynamicObject mapping : mappings ){
            String configType = mapping.getString( "inv_invoicetype" );
            // The comparison is exact and case-sensitive, and a null invoiceType matches no
            // config.
            if( configType.equals( invoiceType ) ){
                boolean matched = false;
                boolean hasConfig = false;
                DynamicObjectCollection configOtherFactors = mapping.getDynamicObjectCollection( "entryentity" );
                // Only goods-name factors count here. Mapping type "0" needs an exact name match,
                // "1" needs the goods name to contain the configured value, and any other type
                // leaves matched false. The first matching row ends the loop, so one hit among
                // several goods-name rows is enough.
                for( int i = 0; i < configOtherFactors.size(); i++ ){
                    DynamicObject factor = configOtherFactors.get( i );
                    String factorKey = factor.getString( "invoicefactor" );
                    if( "inv_ext_goodnames".equals( factorKey ) ){
                        hasConfig = true;
                        String mappingType = factor.getString( "inv_mappingtype" );
                        String mappingValue = factor.getString( "mapfactor" );
                        log.info( String.format( "费用项目范围过滤，映射因素 index: %d, mappingType: %s, mappingValue: %s", i, mappingType, mappingValue ) );
                        if( StringUtils.equals( mappingType, "0" ) ){
                            matched = StringUtils.equals( goodName, mappingValue );
                        } else if( StringUtils.equals( mappingType, "1" ) ){
                            matched = StringUtils.contains( goodName, mappingValue );
                        }
                        if( matched ){
                            break;
                        }
                    }
                }
                // A config with no goods-name factor matches only when the line has a non-blank
                // invoice type and a blank goods name. For example, type "01" with goods name ""
                // matches, while the same type with goods name "pen" does not.
                if( ! hasConfig ){
                    matched = StringUtils.isNotBlank( invoiceType ) && goodNameBlank;
                }
                if( matched ){
                    // Range rows from every matching config are pooled, so an item may appear more
                    // than once until the set below removes duplicates.
                    collection.addAll( mapping.getDynamicObjectCollection( "expitemrange" ) );
                }
            }
        }
        //  过滤被禁用的
        String entityName = billType.getItemEnum().getEntityName();
        String entryItemId = getEntryItemId();
        // Each range row's item id is read through the same entry path that getSelectFields adds
        // to the query.
        Set<Object> set = collection.stream().map( e -> e.get( entryItemId ) ).collect( Collectors.toSet() );
        QFilter filter = new QFilter( "id", "in", set );
        // Keeps only items whose enable field is "1", so an item that is in a config range but
        // disabled is left out of the result.
        filter.and( new QFilter( "enable", "=", "1" ) );
        // The DataSet is closed by try-with-resources once its rows have been copied into a plain
        // collection.
        try( DataSet ds = QueryServiceHelper.queryDataSet( ALGO_KEY,
                entityName,
                "id",
                filter.toArray(),
                null ) ) {
            DynamicObjectCollection ids = ORM.create()
                    .toPlainDynamicObjectCollection( ds );
            return ids.stream().map( e -> e.getLong( "id" ) ).collect( Collectors.toSet() );
        }
    }

    /**
     * The entry item id path must be selected because getItemIds reads it from each range row; the
     * entryentity fields feed the goods-name matching.
     */
    protected String getSelectFields(){
        String entryItemField = getEntryItemId();
        return "ctrlstrategy, id, modifytime, createorg, relbilltype, inv_invoicetype,"
                + "entryentity.inv_mappingtype,"
                + "entryentity.invoicefactor,"
                + "entryentity.mapfactor,"
                + entryItemField + ","
                + "expitemrange.isdefault";
    }

    /**
     * The path is "entry" plus the bill type's item key plus ".id", and it is used both to select
     * and to read a range row's item id.
     */
    private String getEntryItemId(){
        return "entry" + billType.getItem() + ".id";
    }

    /**
     * Input describing one invoice line for getItemIds; its toString output appears in the first
     * log line.
     */
    public static class ExpRangeFactor {

        private String invoiceType;
        private String goodName;

        public ExpRangeFactor(String invoiceType, String goodName) {
            this.invoiceType = invoiceType;
            this.goodName = goodName;
        }

        public String getInvoiceType() {
            return invoiceType;
        }

        public void setInvoiceType(String invoiceType) {
            this.invoiceType = invoiceType;
        }

        public String getGoodName() {
            return goodName;
        }

        public void setGoodName(String goodName) {
            this.goodName = goodName;
        }

        @Override
        public String toString() {
            return new ToStringBuilder( this )
                    .append( "invoiceType", invoiceType )
                    .append( "goodName", goodName )
                    .toString();
        }
    }
}
