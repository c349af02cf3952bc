/*
 * Stand-in for the report sender interface of the maker's common library, which no registry
 * serves: ExceptionReporter hands each report to one.
 */
package com.norvator.common.util;

public interface ReportSender {

	void send(String report);
}
