// Stand-in for the platform's event args of onAddValidators.
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {
	private final List<AbstractValidator> validators;

	public AddValidatorsEventArgs(List<AbstractValidator> validators) {
		this.validators = validators;
	}

	public void addValidator(AbstractValidator validator) {
		validators.add(validator);
	}
}
