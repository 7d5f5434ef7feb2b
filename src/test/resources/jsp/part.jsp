<i>${param.name}</i>
