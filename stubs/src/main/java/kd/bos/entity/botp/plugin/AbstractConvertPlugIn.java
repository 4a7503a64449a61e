// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;

public abstract class AbstractConvertPlugIn {
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
    }
    public Object getRule() {
        return null;
    }
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
    }
    public Object getTgtMainType() {
        return null;
    }
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }
    public Object getSrcMainType() {
        return null;
    }
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }
}
