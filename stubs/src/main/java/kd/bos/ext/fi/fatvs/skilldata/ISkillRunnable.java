// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.fi.fatvs.skilldata;

public interface ISkillRunnable {
    SkillRunResult pullData(SkillRunContext skillRunContext);
}
