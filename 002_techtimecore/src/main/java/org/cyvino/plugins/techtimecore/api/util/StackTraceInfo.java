package org.cyvino.plugins.techtimecore.api.util;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * Value class that contains the compressed stack trace information.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class StackTraceInfo
{
	/**
	 * With FIELD access, JAXB reads the fields directly rather than going through the getters
	 * and setters, which would bind each property a second time.
	 */
	@XmlElement
	private String shortMessage;
	@XmlElement
	private List<String> messagesOfStackTraceCauses;
	@XmlElement
	private String stackTraceHashCode;
	@XmlElement
	private String supportUrl;
	@XmlElement
	private String errorInMailto;

	/**
	 * Only shortMessage is set; every other field stays null until its setter is called.
	 */
	public StackTraceInfo(String shortMessage)
	{
		this.shortMessage = shortMessage;
	}

	// This no-arg constructor is necessary for JAX-B resources that return StackTraceInfo
	public StackTraceInfo()
	{
	}

	public String getShortMessage()
	{
		return shortMessage;
	}

	public void setShortMessage(String shortMessage)
	{
		this.shortMessage = shortMessage;
	}

	public List<String> getMessagesOfStackTraceCauses()
	{
		// Returns the stored list reference, so changes made by the caller are visible in this
		// object.
		return messagesOfStackTraceCauses;
	}

	public void setMessagesOfStackTraceCauses(List<String> messagesOfStackTraceCauses)
	{
		this.messagesOfStackTraceCauses = messagesOfStackTraceCauses;
	}

	public String getStackTraceHashCode()
	{
		return stackTraceHashCode;
	}

	public void setStackTraceHashCode(String stackTraceHashCode)
	{
		this.stackTraceHashCode = stackTraceHashCode;
	}

	public String getSupportUrl()
	{
		return supportUrl;
	}

	public void setSupportUrl(String supportUrl)
	{
		this.supportUrl = supportUrl;
	}

	public String getErrorInMailto()
	{
		return errorInMailto;
	}

	public void setErrorInMailto(String errorInMailto)
	{

		this.errorInMailto = errorInMailto;
	}

	@Override
	public String toString()
	{
		// supportUrl and errorInMailto are left out; unset fields print as "null".
		return shortMessage + " StackTraceMessages: " + messagesOfStackTraceCauses + " StackTraceHashCode: " + stackTraceHashCode;
	}
}
