// Shared by the notice screens: calls the module's JSON actions with the browser's sign-in.

// Posts the params as a form; resolves with the data of the {code, msg, data} reply.
function api(path, params) {
    var body = new URLSearchParams();
    Object.keys(params || {}).forEach(function (k) {
        if (params[k] != null) body.append(k, params[k]);
    });
    return fetch(path, {method: 'POST', body: body, credentials: 'same-origin'})
        .then(function (r) { return r.json(); })
        .then(function (reply) {
            if (reply.code !== 0) throw new Error(reply.msg);
            return reply.data;
        });
}

// The named fields of a form as params; checked boxes of one name joined by commas.
function formParams(form) {
    var params = {};
    Array.prototype.forEach.call(form.elements, function (e) {
        if (!e.name || ((e.type === 'checkbox' || e.type === 'radio') && !e.checked)) return;
        params[e.name] = params[e.name] ? params[e.name] + ',' + e.value : e.value;
    });
    return params;
}

// The dates of the inputs from and to as one dateRange param covering both whole days.
function dateRange(from, to) {
    return from.value && to.value ? from.value + ' 00:00:00,' + to.value + ' 23:59:59' : null;
}

// Fills a table: a head of the columns, a row a record, and a button a row for each action.
function fill(table, list, columns, actions) {
    table.innerHTML = '';
    var head = table.insertRow();
    columns.forEach(function (c) { head.insertCell().textContent = c; });
    list.forEach(function (row) {
        var tr = table.insertRow();
        columns.forEach(function (c) { tr.insertCell().textContent = row[c] == null ? '' : row[c]; });
        Object.keys(actions || {}).forEach(function (name) {
            var button = document.createElement('button');
            button.textContent = name;
            button.onclick = function () { actions[name](row); };
            tr.insertCell().appendChild(button);
        });
    });
}

// Shows a reply or an error in the element of id reply.
function show(what) {
    document.getElementById('reply').textContent = what instanceof Error ? 'Error: ' + what.message : JSON.stringify(what);
}
