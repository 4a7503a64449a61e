// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import standin.Metadata;

/**
 * A plug-in of a conversion from source bills to target bills. The conversion calls, in order:
 * beforeBuildRowCondition, afterBuildQueryParemeter, afterGetSourceData, afterFieldMapping,
 * afterCreateLink.
 */
public abstract class AbstractConvertPlugIn {
    private ConvertRuleElement rule;

    /** Sets the rule the conversion runs. */
    public void bind(ConvertRuleElement rule) {
        this.rule = rule;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public MainEntityType getSrcMainType() {
        return Metadata.type(rule.getSourceEntityNumber());
    }

    public MainEntityType getTgtMainType() {
        return Metadata.type(rule.getTargetEntityNumber());
    }

    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterCreateLink(AfterCreateLinkEventArgs e) {
    }
}
