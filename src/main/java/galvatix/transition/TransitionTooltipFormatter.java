/*
 * Builds tooltip HTML from parser callbacks: triggers in bold, actions and conditions with & and <
 * escaped, wrapped in html tags on retrieval.
 */
package galvatix.transition;

import galvatix.parser.TransitionFormatter;

class TransitionTooltipFormatter implements TransitionFormatter {

	private String formattedText = "";
	
	@Override
	public void addTrigger(String text) {
		formattedText += "<b>"+text+"</b>";
	}

	@Override
	public void addAction(String text) {
		formattedText += text.replace("&", "&amp;").replace("<", "&lt;");
	}
	
	@Override
	public void addCondition(String text) {
		addAction(text);
	}
	
	String getFormattedText() {
		return "<html>"+formattedText+"</html>";
	}

}
