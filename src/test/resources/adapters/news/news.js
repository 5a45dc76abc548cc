// The event sources of the push tests; calls records each callback.
var calls = [];
var polls = 0;
function record(text) { calls.push(text); return {}; }
function onUserSubscribe(user) { return record('userSubscribe:' + user.userId); }
function onDeviceSubscribe(user, device) { return record('deviceSubscribe:' + user.userId + ':' + device.device); }
function onUserChange(options) { return record('userChange'); }
function onDeviceUnsubscribe(user, device) { return record('deviceUnsubscribe:' + user.userId + ':' + device.device); }
function onUserUnsubscribe(user) { return record('userUnsubscribe:' + user.userId); }
function onPoll() { polls++; }
function refuse() { throw new Error('refused'); }
function getCalls() { var text = calls.join(','); calls = []; return {calls: text, polls: polls}; }

createEventSource({name: 'headlines', onUserSubscribe: 'onUserSubscribe', onDeviceSubscribe: 'onDeviceSubscribe',
	onUserChange: 'onUserChange', onDeviceUnsubscribe: 'onDeviceUnsubscribe', onUserUnsubscribe: 'onUserUnsubscribe',
	poll: {interval: 1, onPoll: 'onPoll'}});
createEventSource({name: 'strict', onUserSubscribe: 'refuse'});
createEventSource({name: 'picky', onDeviceSubscribe: 'refuse'});
createEventSource({name: 'sticky', onUserUnsubscribe: 'refuse'});
