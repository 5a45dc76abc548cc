package com.ralsalor.schema.authentication;

import com.ralsalor.common.status.Status;
import com.ralsalor.common.xml.StringReaderFactory;
import com.ralsalor.core.auth.schema.LoginConfig;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;

/**
 * Parses the text of an authentication configuration file into its model.
 */
public class AuthenticationConfigParser {

	private LoginConfig model;

	/**
	 * @param validate true to refuse anything the model does not know (an unknown element or
	 * attribute, a bad value); false to skip it
	 * @return SUCCESS, or an ERROR that says why the text was refused (getModel is then null)
	 */
	public Status parse(StringReaderFactory readerFactory, final boolean validate) {
		model = null;
		try {
			Unmarshaller unmarshaller = JAXBContext.newInstance(LoginConfig.class).createUnmarshaller();
			unmarshaller.setEventHandler(new ValidationEventHandler() {
				@Override
				public boolean handleEvent(ValidationEvent event) {
					return !validate || event.getSeverity() == ValidationEvent.WARNING;
				}
			});
			Object parsed = unmarshaller.unmarshal(readerFactory.createReader());
			if (!(parsed instanceof LoginConfig)) {
				return Status.createStatus(Status.Severity.ERROR, "parse", "The root element is not loginConfiguration.");
			}
			model = (LoginConfig) parsed;
			return Status.createStatus(Status.Severity.SUCCESS);
		} catch (JAXBException e) {
			String message = e.getLinkedException() != null ? e.getLinkedException().getMessage() : e.getMessage();
			return Status.createStatus(Status.Severity.ERROR, "parse", message);
		}
	}

	public LoginConfig getModel() {
		return model;
	}
}
