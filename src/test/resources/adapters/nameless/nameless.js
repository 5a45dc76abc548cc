// An event source without a name: the adapter is refused.
createEventSource({onUserSubscribe: 'x'});
