// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

/** Plug-ins add the validators the operation runs. */
public class AddValidatorsEventArgs extends EventObject {
    private final List<AbstractValidator> validators = new ArrayList<>();

    public AddValidatorsEventArgs(Object source) {
        super(source);
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }
}
