package kd.fi.er.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件校验(提交)
 */
public class AttachmentSubmitValidator extends AbstractValidator {

	/**
	 * Checks that the bill's attachment panel holds a file for every attachment that its business
	 * item requires; a required attachment counts as present when a file name contains its name.
	 */
	@Override
	public void validate() {
		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			DynamicObject bill = extendedDataEntity.getDataEntity();

			Long bizitem = ErCommonUtils.getPk(bill.get("bizitem"));
			// A bill with no business item, or item id 0, has no required attachments.
			if (bizitem == null || bizitem.equals(0L)) {
				continue;
			}

			// Only the map's values, the attachment names, are checked; the keys are not used.
			Map<String, String> attachmentMap = FeeStandardHelper.getAttachmentCheckName(bizitem);
			if (attachmentMap == null || attachmentMap.size() == 0) {
				continue;
			}

			// Only files in the panel attachmentpanel count.
			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(bill.getDataEntityType().getName(),
					bill.getPkValue(), "attachmentpanel");
			List<String> missing = new ArrayList<>();
			for (String attachName : attachmentMap.values()) {
				if (StringUtils.isEmpty(attachName)) {
					continue;
				}
				// The match is by substring, so a required "合同" is satisfied by a file named
				// "采购合同.pdf". A null file name never matches, and a null list leaves every name
				// missing.
				boolean uploaded = attachments != null && attachments.stream()
						.anyMatch(attachment -> StringUtils.contains((String) attachment.get("name"), attachName));
				if (!uploaded) {
					missing.add(attachName);
				}
			}
			if (!missing.isEmpty()) {
				// All missing names go into one message per bill, joined by 、. A name that appears
				// twice among the map values is listed twice.
				this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("请上传附件：%s。",
						"AttachmentSubmitValidator_0", "fi-er-opplugin"), String.join("、", missing)));
			}
		}
	}
}
