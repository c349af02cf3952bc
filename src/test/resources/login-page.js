// A portal's login page as far as the wizard's form hook reads it: a search form first, then the
// login form that the user submits. `page` takes what the page hands the app's HTMLOUT interface.
function input(type, name, value) {
	return { type: type, name: name, value: value,
		getAttribute: function (attribute) { return this[attribute]; },
		addEventListener: function (event, listener) { this.onclick = listener; } };
}
function form(method, action, inputs) {
	var result = { tagName: 'FORM', method: method, action: action,
		getElementsByTagName: function (tag) { return inputs; },
		addEventListener: function (event, listener) { this.onsubmit = listener; } };
	for (var i = 0; i < inputs.length; i++) inputs[i].form = result;
	return result;
}
var document = { forms: [
	form('get', 'http://wifiportal.telenet.be/search', [input('text', 'q', 'help')]),
	form('post', 'http://wifiportal.telenet.be/custom/login',
		[input('text', 'user', 'bob'), input('password', 'pass', 'pw'), input('submit', 'go', 'Log in')]) ] };
document.getElementsByTagName = function (tag) {
	return document.forms[0].getElementsByTagName(tag).concat(document.forms[1].getElementsByTagName(tag));
};
var window = { HTMLOUT: { processFormData: function (formData) { page.accept(formData); } } };
